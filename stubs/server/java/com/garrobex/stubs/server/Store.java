// Stand-in for the app's backend server, which can't be had here: the data it holds.
// Everything lives in memory and starts from the seed file (stubs/server/seed.json).
package com.garrobex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final String[][] SYSTEM_FOLDERS = {
        {"Inbox", "Inbox", "INBOX"}, {"Drafts", "Drafts", "DRAFTS"}, {"Sent", "Sent", "SENT"},
        {"Spam", "Spam", "SPAM"}, {"Deleted", "Deleted", "DELETED"}, {"Archive", "Archive", "ARCHIVE"}};

    static final class Folder {
        String iname, name, type, parent = "";
        boolean system;
    }

    static final class Part {
        String id, name, mime, contentId;
        byte[] data;
    }

    static final class Msg {
        int lid, gid;
        String cid, folder, fromEmail, fromName, subject, html, text, messageId, parentMessageId;
        List<String[]> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>();
        long received, snoozeUntil, tag;
        boolean seen, flagged, answered, forwarded, draft, canUnsubscribe;
        int inReplyTo, forwardOf;
        List<Part> parts = new ArrayList<>();
        List<Integer> classes = new ArrayList<>();
        JsonObject card;

        Part part(String id) {
            for (Part p : parts) if (p.id.equals(id)) return p;
            return null;
        }

        int nextPartId() {
            int n = 1;
            for (Part p : parts) n = Math.max(n, Integer.parseInt(p.id));
            return n + 1;
        }
    }

    /** A purged message or asset, kept so that a sync can report it. */
    static final class Gone {
        final int lid; final String assetId; final int type; final long tag, date;
        Gone(int lid, String assetId, int type, long tag, long date) {
            this.lid = lid; this.assetId = assetId; this.type = type; this.tag = tag; this.date = date;
        }
    }

    static final class LoginCode {
        String id, email, token;
        long expires;
    }

    static final class Account {
        String email, password, name, provider, tg, guid;
        boolean captcha; // the server asks for a captcha until one is passed
        JsonObject settings = new JsonObject();
        final LinkedHashMap<String, Folder> folders = new LinkedHashMap<>();
        final TreeMap<Integer, Msg> msgs = new TreeMap<>();
        final List<Gone> gone = new ArrayList<>();
        int nextLid = 101;
        long tag = 1;
        final List<JsonObject> contacts = new ArrayList<>();
        final List<JsonObject> calendars = new ArrayList<>();
        final LinkedHashMap<String, JsonObject> events = new LinkedHashMap<>();
        final List<JsonObject> stacks = new ArrayList<>();
        final List<JsonObject> classifications = new ArrayList<>();
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final Map<String, JsonObject> assetAttrs = new HashMap<>();
        final Map<String, Long> assetTags = new HashMap<>();
        final Map<String, Part> uploads = new HashMap<>();
        final Map<Integer, Boolean> trained = new HashMap<>();
        final Set<String> sentIds = new HashSet<>(), trusted = new LinkedHashSet<>(), unsubscribed = new LinkedHashSet<>(), aliases = new LinkedHashSet<>();
        final List<JsonObject> feedback = new ArrayList<>(), invites = new ArrayList<>();

        long bump() { return ++tag; }

        void touch(Msg m) { m.tag = bump(); }

        Folder folder(String iname) {
            if (iname == null) return null;
            Folder f = folders.get(iname);
            if (f == null) for (Folder g : folders.values()) if (g.iname.equalsIgnoreCase(iname)) return g;
            return f;
        }

        Folder folderOfType(String type) {
            for (Folder f : folders.values()) if (f.type.equals(type)) return f;
            return null;
        }

        boolean isMine(String email) {
            return email != null && email.equalsIgnoreCase(this.email);
        }

        boolean isContact(String email) {
            if (email == null) return false;
            for (JsonObject c : contacts)
                for (JsonElement e : arr(c, "emails"))
                    if (email.equalsIgnoreCase(str(e.getAsJsonObject(), "value"))) return true;
            return false;
        }

        int convCount(String cid) {
            int n = 0;
            for (Msg m : msgs.values()) if (m.cid.equals(cid)) n++;
            return n;
        }

        void purge(Msg m) {
            msgs.remove(m.lid);
            long t = bump();
            gone.add(new Gone(m.lid, null, 0, t, m.received));
            for (Part p : m.parts) if (p.contentId == null) gone.add(new Gone(m.lid, assetId(m, p), assetType(p), t, m.received));
            if (m.card != null) gone.add(new Gone(m.lid, "c" + m.gid, 3, t, m.received));
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();            // token -> email
    final Map<String, LoginCode> loginCodes = new HashMap<>();
    final Map<String, String[]> authCodes = new HashMap<>();        // code -> {email, challenge, method}
    final Map<String, String> captchas = new HashMap<>();           // captcha page ticket -> email
    final Map<String, LinkedHashSet<String>> collections = new HashMap<>(); // primary email -> members
    final Set<String> primaryUntold = new HashSet<>(); // tokens whose app has not heard yet that its collection's primary changed
    final JsonObject seed;
    int nextGid = 5001, nextCid = 1, nextId = 1;
    private final SecureRandom random = new SecureRandom();

    Store(Path seedPath) throws Exception {
        seed = JsonParser.parseString(Files.readString(seedPath, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : arr(seed, "accounts")) load(e.getAsJsonObject());
    }

    private void load(JsonObject s) {
        Account a = new Account();
        a.email = str(s, "email");
        a.password = str(s, "password");
        a.name = str(s, "name");
        a.provider = str(s, "provider");
        a.captcha = bool(s, "captcha");
        a.guid = "g" + hex(a.email).substring(0, 12);
        if (s.has("settings")) a.settings = s.getAsJsonObject("settings").deepCopy();
        for (JsonElement e : arr(s, "aliases")) a.aliases.add(e.getAsString().toLowerCase(Locale.ROOT));
        for (String[] f : SYSTEM_FOLDERS) addFolder(a, f[0], f[1], f[2], true);
        for (JsonElement e : arr(s, "folders")) {
            String n = str(e.getAsJsonObject(), "name");
            addFolder(a, userIname(a, "", n), n, "USER", false);
        }
        for (JsonElement e : arr(s, "classifications")) a.classifications.add(e.getAsJsonObject().deepCopy());
        Map<String, String> threads = new HashMap<>();
        for (JsonElement e : arr(s, "messages")) {
            JsonObject j = e.getAsJsonObject();
            String folder = str(j, "folder").isEmpty() ? "Inbox" : str(j, "folder");
            Msg m = newMsg(a, a.folders.containsKey(folder) ? folder : "/" + folder); // a user folder by its name
            String[] from = addr(str(j, "from"));
            m.fromEmail = from[0];
            m.fromName = from[1];
            for (JsonElement t : arr(j, "to")) m.to.add(addr(t.getAsString()));
            for (JsonElement t : arr(j, "cc")) m.cc.add(addr(t.getAsString()));
            m.subject = str(j, "subject");
            if (j.has("messageId")) m.messageId = str(j, "messageId");
            m.text = str(j, "text");
            m.html = j.has("html") ? str(j, "html") : null;
            m.received = time(str(j, "received"));
            m.seen = bool(j, "seen");
            m.flagged = bool(j, "flagged");
            m.answered = bool(j, "answered");
            m.canUnsubscribe = bool(j, "canUnsubscribe");
            m.draft = "Drafts".equals(m.folder);
            String thread = str(j, "thread");
            if (!thread.isEmpty()) m.cid = threads.computeIfAbsent(thread, k -> m.cid);
            for (JsonElement c : arr(j, "classes")) m.classes.add(c.getAsInt());
            if (j.has("card")) m.card = j.getAsJsonObject("card").deepCopy();
            for (JsonElement pe : arr(j, "attachments")) {
                JsonObject pj = pe.getAsJsonObject();
                Part p = new Part();
                p.id = String.valueOf(m.nextPartId());
                p.name = str(pj, "name");
                p.mime = str(pj, "type").isEmpty() ? mimeOf(p.name) : str(pj, "type");
                p.contentId = pj.has("contentId") ? str(pj, "contentId") : null;
                p.data = pj.has("base64") ? Base64.getDecoder().decode(str(pj, "base64"))
                        : str(pj, "text").getBytes(StandardCharsets.UTF_8);
                m.parts.add(p);
            }
            a.touch(m);
        }
        int n = 1;
        for (JsonElement e : arr(s, "contacts")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            if (!c.has("id")) c.addProperty("id", String.valueOf(n));
            n++;
            a.contacts.add(c);
        }
        for (JsonElement e : arr(s, "calendars")) a.calendars.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : arr(s, "events")) {
            JsonObject ev = e.getAsJsonObject().deepCopy();
            if (!ev.has("id")) ev.addProperty("id", "ev" + nextId++);
            for (String k : new String[] {"start", "end"})
                if (ev.has(k) && !str(ev, k).matches("\\d{8}T\\d{6}Z?")) ev.addProperty(k, Calendars.utc(time(str(ev, k))));
            a.events.put(str(ev, "id"), ev);
        }
        for (JsonElement e : arr(s, "stacks")) a.stacks.add(e.getAsJsonObject().deepCopy());
        accounts.put(a.email.toLowerCase(Locale.ROOT), a);
    }

    static Folder addFolder(Account a, String iname, String name, String type, boolean system) {
        Folder f = new Folder();
        f.iname = iname;
        f.name = name;
        f.type = type;
        f.system = system;
        a.folders.put(iname, f);
        return f;
    }

    /** A user folder's internal name as the app reads it: "/" and its name under its parent's ("" at the top); " 2", " 3"… while taken. */
    static String userIname(Account a, String parent, String name) {
        String iname = parent + "/" + name;
        for (int n = 2; a.folder(iname) != null; n++) iname = parent + "/" + name + " " + n;
        return iname;
    }

    Msg newMsg(Account a, String folder) {
        Msg m = new Msg();
        m.lid = a.nextLid++;
        m.gid = nextGid++;
        m.cid = newCid();
        m.folder = folder;
        m.messageId = "<" + m.gid + "@stand-in.local>";
        a.msgs.put(m.lid, m);
        return m;
    }

    String newCid() { return "c" + nextCid++; }

    Account account(String email) {
        return email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
    }

    Account byToken(String token) {
        return token == null || token.isEmpty() ? null : account(tokens.get(token));
    }

    String issue(String email) {
        byte[] b = new byte[18];
        random.nextBytes(b);
        String t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(t, email);
        return t;
    }

    /** The per-account token that RightsAction hands out as "tg"; stable for the server's life. */
    String tg(Account a) {
        if (a.tg == null) a.tg = issue(a.email);
        return a.tg;
    }

    String randomId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The accounts whose rights an account's sign-in token carries: itself and its collection. */
    List<Account> collection(Account a) {
        List<Account> list = new ArrayList<>();
        list.add(a);
        for (String e : collections.getOrDefault(a.email.toLowerCase(Locale.ROOT), new LinkedHashSet<>())) {
            Account m = account(e);
            if (m != null && m != a) list.add(m);
        }
        return list;
    }

    static String collectionId(Account primary) { return "col" + hex(primary.email).substring(0, 10); }

    // ---- assets: attachments of stored messages (types 1 documents, 2 images) and cards (3) ----

    static String assetId(Msg m, Part p) { return "a" + m.gid + "." + p.id; }

    static int assetType(Part p) { return p.mime.startsWith("image/") ? 2 : 1; }

    // ---- small helpers ----

    static JsonArray arr(JsonObject j, String k) {
        JsonElement e = j == null ? null : j.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String str(JsonObject j, String k) {
        JsonElement e = j == null ? null : j.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject j, String k, long def) {
        String s = str(j, k);
        try { return s.isEmpty() ? def : (long) Double.parseDouble(s); } catch (NumberFormatException x) { return def; }
    }

    static boolean bool(JsonObject j, String k) {
        String s = str(j, k);
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    /** "Name <a@b>" or "a@b" -> {email, name}. */
    static String[] addr(String s) {
        s = s.trim();
        Matcher m = Pattern.compile("^\"?(.*?)\"?\\s*<([^>]+)>$").matcher(s);
        if (m.find()) return new String[] {m.group(2).trim(), m.group(1).trim()};
        return new String[] {s, ""};
    }

    static List<String[]> addrs(String list) {
        List<String[]> out = new ArrayList<>();
        for (String s : list.split("[,;]")) if (!s.isBlank()) out.add(addr(s));
        return out;
    }

    /** An ISO instant, "now-2h30m" (d, h, m offsets) or "day+1@15:00" (UTC date from today, UTC time). */
    static long time(String s) {
        long now = System.currentTimeMillis();
        if (s == null || s.isEmpty()) return now;
        if (s.startsWith("now")) {
            Matcher m = Pattern.compile("([+-]?\\d+)([dhm])").matcher(s.substring(3));
            long t = now;
            String sign = "+";
            while (m.find()) {
                String v = m.group(1);
                if (v.startsWith("-") || v.startsWith("+")) sign = v.substring(0, 1); else v = sign + v;
                long unit = m.group(2).equals("d") ? 86_400_000L : m.group(2).equals("h") ? 3_600_000L : 60_000L;
                t += Long.parseLong(v) * unit;
            }
            return t;
        }
        if (s.startsWith("day")) {
            String[] p = s.substring(3).split("@");
            int days = p[0].isEmpty() ? 0 : Integer.parseInt(p[0]);
            LocalTime lt = LocalTime.parse(p.length > 1 ? p[1] : "00:00");
            return LocalDate.now(ZoneOffset.UTC).plusDays(days).atTime(lt).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        return Instant.parse(s).toEpochMilli();
    }

    static String mimeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".ics")) return "text/calendar";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    static String hex(String s) { return hex(s.getBytes(StandardCharsets.UTF_8)); }

    static String hex(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
