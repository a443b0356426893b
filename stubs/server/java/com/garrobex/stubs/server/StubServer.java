// Stand-in for the app's backend server, which can't be had here. It serves, on a loopback port,
// the three RPC bases (webmail, cards, calendar), the plain webmail paths, the CredentialsService
// and a plain sign-in form, doing the work from what it holds (Store, loaded from seed.json).
//
//   java -cp <classes>:<gson.jar> com.garrobex.stubs.server.StubServer [port] [seed.json]
//   new StubServer(seedPath).start(0); server.baseUrl(); server.stop();
package com.garrobex.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static com.garrobex.stubs.server.Actions.enc;
import static com.garrobex.stubs.server.Actions.esc;
import static com.garrobex.stubs.server.Store.str;

/**
 * Serves an HTTP imitation of the app's backend on a loopback port, answering only from the
 * in-memory Store loaded from a seed file and from fixed formulas, so its replies show nothing
 * certain about the real backend. Each request passes through handle, which parses the query,
 * form, multipart or raw JSON-array body into a Req and then routes by path while holding the
 * store's lock, so requests run one at a time against the shared state. RPC bodies go to
 * Actions.dispatch one element at a time; the sign-in, login-code, collection, captcha, link-check
 * and weather paths are answered here. baseUrl returns null until start has run, and the sign-in
 * redirects and the app config build their absolute addresses from that base. Any exception is
 * printed, and the server then tries to answer with a 200 JSON array holding an ERR500 error.
 */
public final class StubServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final long LOGIN_CODE_LIFE = 5 * 60_000L;

    private final Store store;
    private final Actions actions;
    private HttpServer http;
    private ExecutorService pool;
    private String base;

    public StubServer(String seedPath) throws Exception {
        this(Path.of(seedPath));
    }

    public StubServer(Path seedPath) throws Exception {
        store = new Store(seedPath);
        actions = new Actions(store, this);
    }

    /** Starts on 127.0.0.1 at port (0 = a free port). */
    public StubServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return this;
    }

    /** "http://127.0.0.1:<port>/", the value for every base URL of the app's AppConfig. */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /**
     * The user's sessions end on the server, as a password change made elsewhere ends them: every
     * token issued for the account is refused from then on, until the user signs in again.
     */
    public void endSessions(String email) {
        synchronized (store) {
            store.tokens.values().removeIf(email::equalsIgnoreCase);
            Store.Account a = store.account(email);
            if (a != null) a.tg = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.json";
        StubServer s = new StubServer(seed).start(port);
        System.out.println(s.baseUrl());
        System.out.flush();
    }

    // ---- requests ----

    static final class Req {
        HttpExchange ex;
        String path, method;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Store.Part> files = new HashMap<>();

        String header(String n) { return ex.getRequestHeaders().getFirst(n); }

        String auth() {
            String h = header("Authorization");
            return h == null ? null : h.replaceFirst("(?i)^Bearer\\s+", "").trim();
        }

        String p(String k) { return params.getOrDefault(k, ""); }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        form(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = r.header("Content-Type") == null ? "" : r.header("Content-Type");
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) multipart(body, type, r);
        else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (text.trim().startsWith("[")) r.params.put("requests", text);
            else form(text, r.params);
        }
        return r;
    }

    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            into.put(Actions.dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : Actions.dec(kv.substring(i + 1)));
        }
    }

    /** multipart/form-data: text parts become params, parts with a filename become files. */
    static void multipart(byte[] body, String type, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + 4, to = next - 2;
            byte[] data = java.util.Arrays.copyOfRange(body, from, Math.max(from, to));
            Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
            String n = name.find() ? name.group(1) : "";
            if (file.find()) {
                Store.Part p = new Store.Part();
                p.name = Actions.dec(file.group(1));
                p.mime = ct.find() && !ct.group(1).contains("octet-stream") ? ct.group(1).trim() : Store.mimeOf(p.name);
                p.data = data;
                r.files.put(n, p);
            } else {
                r.params.put(n, new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) if (hay[i + k] != needle[k]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- routing ----

    private void handle(HttpExchange ex) {
        try {
            Req r = parse(ex);
            String p = r.path;
            synchronized (store) {
                if (p.matches("/(webmail|cardsvc|calsvc)/rpc/.*")) rpc(r);
                else if (p.startsWith("/webmail/getPart")) getPart(r);
                else if (p.startsWith("/webmail/getQrCode")) getQrCode(r);
                else if (p.startsWith("/webmail/getToken")) getToken(r);
                else if (p.startsWith("/webmail/app/register")) device(r, "RegisterDevice");
                else if (p.startsWith("/webmail/app/unregister")) device(r, "UnregisterDevice");
                else if (p.startsWith("/webmail/app/config")) json(r, appConfig());
                else if (p.startsWith("/weather/v1/observation")) weather(r);
                else if (p.startsWith("/crawler/v1/jobs")) linkCheck(r);
                else if (p.startsWith("/webmail/image")) send(r, 200, "image/png", png(r.p("keyword"), 4, false));
                else if (p.startsWith("/webmail/captcha")) captcha(r);
                else if (p.startsWith("/CredentialsService/api/")) creds(r, p.substring("/CredentialsService/api/".length()));
                else if (p.startsWith("/CredentialsService/m-signin-result")) page(r, "Signed in", "<p>Signed in as " + esc(r.p("userName")) + ".</p>");
                else if (p.startsWith("/CredentialsService/signin-error")) page(r, "Sign-in failed", "<p>" + esc(r.p("error_description")) + "</p>");
                else send(r, 404, "text/plain; charset=utf-8", ("no such path: " + p).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                JsonArray a = new JsonArray();
                a.add(Actions.err("ERR500", String.valueOf(t)));
                byte[] b = GSON.toJson(a).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            } catch (IOException ignored) {
                // the response was already under way
            }
        } finally {
            ex.close();
        }
    }

    /** The JSON array of "requests", each answered by the dispatcher, as one single-line JSON array. */
    private void rpc(Req r) throws IOException {
        JsonArray out = new JsonArray();
        JsonElement reqs = r.p("requests").isEmpty() ? new JsonArray() : JsonParser.parseString(r.p("requests"));
        if (reqs.isJsonObject()) {
            JsonArray one = new JsonArray();
            one.add(reqs);
            reqs = one;
        }
        for (JsonElement e : reqs.getAsJsonArray()) out.add(actions.dispatch(r, e.getAsJsonObject()));
        if (out.size() == 0) out.add(Actions.err("ERR1000", "no requests"));
        json(r, out);
    }

    /** app/register and app/unregister: the same requests field, with the action named by the path. */
    private void device(Req r, String action) throws IOException {
        JsonElement reqs = r.p("requests").isEmpty() ? new JsonArray() : JsonParser.parseString(r.p("requests"));
        JsonObject j = reqs.isJsonArray() && reqs.getAsJsonArray().size() > 0 ? reqs.getAsJsonArray().get(0).getAsJsonObject()
                : reqs.isJsonObject() ? reqs.getAsJsonObject() : new JsonObject();
        j.addProperty("action", action);
        JsonArray out = new JsonArray();
        out.add(actions.dispatch(r, j));
        json(r, out);
    }

    /** Raw bytes of a message part (or an uploaded asset), authorised by the tg parameter or the header. */
    private void getPart(Req r) throws IOException {
        Store.Account a = store.byToken(r.p("tg").isEmpty() ? r.auth() : r.p("tg"));
        if (a == null) {
            JsonArray out = new JsonArray();
            out.add(Actions.err("ERR401", "bad token"));
            json(r, out);
            return;
        }
        Store.Part p = a.uploads.get(r.p("assetId"));
        if (p == null) {
            Store.Msg m = r.p("uid").matches("\\d+") ? a.msgs.get(Integer.parseInt(r.p("uid"))) : null;
            p = m == null ? null : m.part(r.p("partId"));
        }
        if (p == null) {
            send(r, 404, "text/plain; charset=utf-8", "no such part".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = r.p("saveAs").isEmpty() ? p.name : r.p("saveAs");
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
        send(r, 200, p.mime, p.data);
    }

    /** A new login code for a device that isn't signed in, with an image of it. */
    private void getQrCode(Req r) throws IOException {
        Store.LoginCode c = new Store.LoginCode();
        c.id = store.randomId(8);
        c.expires = System.currentTimeMillis() + LOGIN_CODE_LIFE;
        store.loginCodes.put(c.id, c);
        JsonObject o = Actions.ok();
        o.addProperty("data", Base64.getEncoder().encodeToString(png(c.id, 8, true)));
        o.addProperty("id", c.id);
        JsonArray out = new JsonArray();
        out.add(o);
        json(r, out);
    }

    /** Polled by the waiting device: 200 with an empty token while waiting, the token once set, 205 when expired. */
    private void getToken(Req r) throws IOException {
        String id = r.p("id");
        Store.LoginCode c = store.loginCodes.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        boolean expired = c == null || (c.token == null && c.expires < System.currentTimeMillis());
        o.addProperty("statusCode", expired ? 205 : 200);
        o.addProperty("token", c == null || c.token == null ? "" : c.token);
        o.addProperty("email", c == null || c.email == null ? "" : c.email);
        if (c != null && (c.token != null || expired)) store.loginCodes.remove(id);
        JsonArray out = new JsonArray();
        out.add(o);
        json(r, out);
    }

    // ---- CredentialsService ----

    private void creds(Req r, String name) throws IOException {
        switch (name) {
            case "signin":
                if (r.method.equals("POST") && r.params.containsKey("password")) signinPost(r); else signinForm(r);
                return;
            case "getLoginPageConfig": {
                JsonObject prov = new JsonObject(), data = new JsonObject();
                JsonArray list = new JsonArray();
                prov.addProperty("order", 1);
                prov.addProperty("providerName", store.seed.has("loginProvider") ? str(store.seed, "loginProvider") : "garrobex");
                prov.addProperty("icon", "data:image/png;base64," + Base64.getEncoder().encodeToString(png("provider", 2, false)));
                prov.addProperty("apiPath", base + "CredentialsService/api/signin");
                prov.addProperty("codePath", base + "CredentialsService/api/signin?response_type=code");
                list.add(prov);
                data.add("loginProviders", list);
                cred(r, 200, "OK", data);
                return;
            }
            case "exchangeCode": {
                String[] c = store.authCodes.remove(r.p("authCode"));
                if (c == null || !verifierOk(c, r.p("codeVerifier"))) { cred(r, 400, "invalid_grant", null); return; }
                JsonObject data = new JsonObject();
                data.addProperty("userName", c[0]);
                data.addProperty("token", store.issue(c[0]));
                cred(r, 200, "OK", data);
                return;
            }
            case "validateToken": {
                Store.Account a = store.byToken(r.p("token"));
                if (a == null) { cred(r, 400, "Invalid token", null); return; }
                JsonObject data = new JsonObject();
                data.addProperty("token", store.issue(a.email));
                if (store.primaryUntold.remove(r.p("token"))) store.primaryUntold.add(str(data, "token"));
                data.addProperty("userName", a.email);
                cred(r, 200, "OK", data);
                return;
            }
            case "joinCollection": joinCollection(r); return;
            case "leaveCollection": leaveCollection(r); return;
            case "removeFromCollection": {
                Store.Account p = store.byToken(r.p("token"));
                if (p == null) { cred(r, 401, "Invalid token", null); return; }
                LinkedHashSet<String> set = store.collections.get(p.email.toLowerCase(Locale.ROOT));
                if (set == null || !set.remove(r.p("email").toLowerCase(Locale.ROOT))) { cred(r, 404, "Not in collection", null); return; }
                cred(r, 200, "OK", new JsonObject());
                return;
            }
            case "changePrimary": {
                Store.Account p = store.byToken(r.p("token"));
                Store.Account n = store.account(r.p("email"));
                LinkedHashSet<String> set = p == null ? null : store.collections.remove(p.email.toLowerCase(Locale.ROOT));
                if (p == null) { cred(r, 401, "Invalid token", null); return; }
                if (n == null || set == null || !set.remove(n.email.toLowerCase(Locale.ROOT))) {
                    if (set != null) store.collections.put(p.email.toLowerCase(Locale.ROOT), set);
                    cred(r, 404, "Not in collection", null);
                    return;
                }
                set.add(p.email.toLowerCase(Locale.ROOT));
                store.collections.put(n.email.toLowerCase(Locale.ROOT), set);
                // every other app of the collection's accounts hears of it at its next RightsAction
                for (Map.Entry<String, String> t : store.tokens.entrySet())
                    if (!t.getKey().equals(r.p("token")) && store.collection(n).contains(store.account(t.getValue()))) store.primaryUntold.add(t.getKey());
                JsonObject data = new JsonObject();
                data.addProperty("token", store.issue(n.email));
                cred(r, 200, "OK", data);
                return;
            }
            default:
                cred(r, 404, "Unknown service " + name, null);
        }
    }

    static boolean verifierOk(String[] c, String verifier) {
        if (c[1] == null || c[1].isEmpty()) return true;
        if (!"S256".equalsIgnoreCase(c[2])) return c[1].equals(verifier);
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return c[1].equals(Base64.getUrlEncoder().withoutPadding().encodeToString(d));
        } catch (Exception e) {
            return false;
        }
    }

    private void signinForm(Req r) throws IOException {
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> e : r.params.entrySet())
            if (!e.getKey().matches("username|password"))
                hidden.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\">");
        page(r, "Sign in", "<p>Stand-in sign-in: use the user name and password of a seeded account.</p>"
                + "<form method=\"post\" action=\"/CredentialsService/api/signin\">" + hidden
                + "<p><label>User name <input name=\"username\" type=\"email\" autocomplete=\"username\"></label></p>"
                + "<p><label>Password <input name=\"password\" type=\"password\" autocomplete=\"current-password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    /**
     * Checks the seeded user name and password; 302 to m-signin-result (or the code redirect), else to an error_description URL.
     * A sign-in that carries a collection's token (LoginActivity's "token", in a collection) adds the account to that collection.
     */
    private void signinPost(Req r) throws IOException {
        Store.Account a = store.account(r.p("username").trim()), p = store.byToken(r.p("token"));
        if (a != null && a.password.equals(r.p("password")) && p != null && p != a)
            store.collections.computeIfAbsent(p.email.toLowerCase(Locale.ROOT), k -> new LinkedHashSet<>()).add(a.email.toLowerCase(Locale.ROOT));
        String to;
        if (a == null || !a.password.equals(r.p("password"))) {
            to = base + "CredentialsService/signin-error?error=access_denied&error_description=" + enc("Wrong user name or password");
        } else if (r.p("response_type").equals("code") || !r.p("redirect_uri").isEmpty()) {
            String code = store.randomId(12);
            store.authCodes.put(code, new String[] {a.email, r.p("code_challenge"), r.p("code_challenge_method")});
            String uri = r.p("redirect_uri").isEmpty() ? "com.garrobex.mobile.altomail:/oauth2redirect" : r.p("redirect_uri");
            to = uri + (uri.contains("?") ? "&" : "?") + "authCode=" + code + (r.p("state").isEmpty() ? "" : "&state=" + enc(r.p("state")));
        } else {
            to = base + "CredentialsService/m-signin-result?token=" + enc(store.issue(a.email)) + "&userName=" + enc(a.email);
        }
        r.ex.getResponseHeaders().set("Location", to);
        send(r, 302, "text/html; charset=utf-8", ("<a href=\"" + esc(to) + "\">continue</a>").getBytes(StandardCharsets.UTF_8));
    }

    /** The captcha page of a GetCaptchaURL ticket; its form, posted, clears the account's captcha and 302s to dest. */
    private void captcha(Req r) throws IOException {
        if (!r.method.equals("POST")) {
            page(r, "Check", "<p>Stand-in check page: nothing to solve.</p><form method=\"post\" action=\"/webmail/captcha\">"
                    + "<input type=\"hidden\" name=\"t\" value=\"" + esc(r.p("t")) + "\"><input type=\"hidden\" name=\"dest\" value=\""
                    + esc(r.p("dest")) + "\"><p><button type=\"submit\">Continue</button></p></form>");
            return;
        }
        Store.Account a = store.account(store.captchas.remove(r.p("t")));
        if (a == null) {
            page(r, "Check", "<p>Unknown or used check.</p>");
            return;
        }
        a.captcha = false;
        r.ex.getResponseHeaders().set("Location", r.p("dest"));
        send(r, 302, "text/html; charset=utf-8", ("<a href=\"" + esc(r.p("dest")) + "\">continue</a>").getBytes(StandardCharsets.UTF_8));
    }

    /** pToken's account takes in the accounts of sToken1..n; answers every member's token. */
    private void joinCollection(Req r) throws IOException {
        Store.Account p = store.byToken(r.p("pToken"));
        if (p == null) { cred(r, 401, "Invalid token", null); return; }
        LinkedHashSet<String> set = store.collections.computeIfAbsent(p.email.toLowerCase(Locale.ROOT), k -> new LinkedHashSet<>());
        for (int i = 1; r.params.containsKey("sToken" + i); i++) {
            Store.Account m = store.byToken(r.p("sToken" + i));
            if (m == null) { cred(r, 401, "Invalid token sToken" + i, null); return; }
            if (m != p) set.add(m.email.toLowerCase(Locale.ROOT));
        }
        JsonObject data = new JsonObject();
        JsonArray accounts = new JsonArray();
        for (Store.Account m : store.collection(p)) {
            JsonObject x = new JsonObject();
            x.addProperty("email", m.email);
            x.addProperty("token", store.tg(m));
            accounts.add(x);
        }
        data.addProperty("collectionId", Store.collectionId(p));
        data.add("accounts", accounts);
        cred(r, 200, "OK", data);
    }

    /** The token's account leaves its collection (a primary dissolves it); each account let go gets its own token. */
    private void leaveCollection(Req r) throws IOException {
        Store.Account a = store.byToken(r.p("token"));
        if (a == null) { cred(r, 401, "Invalid token", null); return; }
        JsonArray tokens = new JsonArray();
        LinkedHashSet<String> own = store.collections.remove(a.email.toLowerCase(Locale.ROOT));
        LinkedHashSet<String> left = new LinkedHashSet<>();
        if (own != null) left.addAll(own);
        for (LinkedHashSet<String> set : store.collections.values()) if (set.remove(a.email.toLowerCase(Locale.ROOT))) left.add(a.email.toLowerCase(Locale.ROOT));
        left.add(a.email.toLowerCase(Locale.ROOT));
        for (String e : left) {
            JsonObject x = new JsonObject();
            x.addProperty("email", store.account(e).email);
            x.addProperty("token", store.issue(store.account(e).email));
            tokens.add(x);
        }
        JsonObject data = new JsonObject();
        data.add("tokens", tokens);
        cred(r, 200, "OK", data);
    }

    private void cred(Req r, int code, String text, JsonObject data) throws IOException {
        JsonObject resp = new JsonObject(), o = new JsonObject();
        resp.addProperty("statusCode", code);
        resp.addProperty("statusText", text);
        resp.addProperty("statusDetailCode", code == 200 ? "" : String.valueOf(code));
        resp.addProperty("statusDetailText", code == 200 ? "" : text);
        if (data != null) resp.add("data", data);
        o.add("response", resp);
        json(r, o);
    }

    /**
     * The link check of the app config's provider (Cloudmark, the crawler: POST url=<link>): the
     * category that the seed's linkCheck gives the link's host or its nearest parent domain
     * ("Uncategorized" for other hosts), in the crawler's result.redirects[].indicators[] form.
     * The app warns when the category is one of the app config's anti-phishing types.
     */
    private void linkCheck(Req r) throws IOException {
        String host;
        try {
            host = String.valueOf(java.net.URI.create(r.p("url").trim()).getHost()).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            host = "";
        }
        JsonObject hosts = store.seed.getAsJsonObject("linkCheck");
        String category = "Uncategorized";
        for (String h = host; !h.isEmpty(); h = h.contains(".") ? h.substring(h.indexOf('.') + 1) : "")
            if (hosts != null && hosts.has(h)) {
                category = hosts.get(h).getAsString();
                break;
            }
        JsonObject name = new JsonObject(), contentInfo = new JsonObject(), indicator = new JsonObject(), redirect = new JsonObject(), result = new JsonObject(), out = new JsonObject();
        name.addProperty("name", category);
        contentInfo.add("category", name);
        indicator.add("contentInfo", contentInfo);
        JsonArray indicators = new JsonArray(), redirects = new JsonArray();
        indicators.add(indicator);
        redirect.addProperty("url", r.p("url"));
        redirect.add("indicators", indicators);
        redirects.add(redirect);
        result.addProperty("url", r.p("url"));
        result.add("redirects", redirects);
        out.add("result", result);
        json(r, out);
    }

    /** The seed's app config, with its weather service path given as an address on this server. */
    private JsonObject appConfig() {
        JsonObject c = store.seed.getAsJsonObject("appConfig").deepCopy();
        JsonObject settings = c.getAsJsonObject("settings");
        settings.addProperty("weather_service_url", base + str(settings, "weather_service_url"));
        return c;
    }

    /**
     * The observation at the point the request names (lat, lon), as the app's weather card reads it:
     * the temperature (F) falls with the distance from the equator and swings with the longitude,
     * the sky follows from both (snow below freezing), and it is day there from 6 to 18 local
     * solar time.
     */
    private void weather(Req r) throws IOException {
        double lat = Double.parseDouble(r.p("lat")), lon = Double.parseDouble(r.p("lon"));
        long temp = Math.round(88 - 0.9 * Math.abs(lat) + 5 * Math.sin(Math.toRadians(lon)));
        double solarHour = ((System.currentTimeMillis() / 3_600_000.0 + lon / 15) % 24 + 24) % 24;
        boolean day = solarHour >= 6 && solarHour < 18;
        // icon code and phrase by day, then by night
        String[][] skies = { { "32", "Sunny", "31", "Clear" }, { "30", "Partly Cloudy", "29", "Partly Cloudy" },
                { "26", "Cloudy", "26", "Cloudy" }, { "11", "Showers", "11", "Showers" } };
        String[] sky = temp < 32 ? new String[] { "16", "Snow", "16", "Snow" } : skies[Math.floorMod((int) Math.floor(lat * 7 + lon * 3), skies.length)];
        JsonObject metadata = new JsonObject(), observation = new JsonObject(), imperial = new JsonObject(), out = new JsonObject();
        metadata.addProperty("latitude", lat);
        metadata.addProperty("longitude", lon);
        imperial.addProperty("temp", temp);
        observation.addProperty("day_ind", day ? "D" : "N");
        observation.addProperty("icon_code", Integer.parseInt(sky[day ? 0 : 2]));
        observation.addProperty("phrase_32char", sky[day ? 1 : 3]);
        observation.add("imperial", imperial);
        out.add("metadata", metadata);
        out.add("observation", observation);
        json(r, out);
    }

    // ---- output ----

    private void json(Req r, JsonElement e) throws IOException {
        send(r, 200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private void page(Req r, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        send(r, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Req r, int status, String type, byte[] body) throws IOException {
        r.ex.getResponseHeaders().set("Content-Type", type);
        r.ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = r.ex.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * A plain PNG drawn from the text's bits: a square grid (with three corner squares when code is
     * set). It is not a standard QR symbol; the id travels beside it in the reply.
     */
    static byte[] png(String text, int px, boolean code) throws IOException {
        int n = 21, size = (n + 2) * px;
        byte[] bits;
        try {
            bits = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int gx = x / px - 1, gy = y / px - 1;
                boolean dark;
                if (gx < 0 || gy < 0 || gx >= n || gy >= n) dark = false;
                else if (code && finder(gx, gy, n)) dark = finderDark(gx, gy, n);
                else { int i = (gy * n + gx) % (bits.length * 8); dark = ((bits[i / 8] >> (i % 8)) & 1) == 1; }
                img.setRGB(x, y, dark ? 0x000000 : code ? 0xFFFFFF : 0x3F72D0);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static boolean finder(int x, int y, int n) {
        return (x < 8 && y < 8) || (x >= n - 8 && y < 8) || (x < 8 && y >= n - 8);
    }

    private static boolean finderDark(int x, int y, int n) {
        int fx = x >= n - 8 ? x - (n - 7) : x, fy = y >= n - 8 ? y - (n - 7) : y;
        if (fx < 0 || fy < 0 || fx > 6 || fy > 6) return false;
        return fx == 0 || fy == 0 || fx == 6 || fy == 6 || (fx >= 2 && fx <= 4 && fy >= 2 && fy <= 4);
    }
}
