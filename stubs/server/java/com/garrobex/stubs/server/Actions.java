// Stand-in for the app's backend server, which can't be had here: the JSON-RPC actions of the
// webmail, cards and calendar bases, one method per action, answering from the data in Store.
package com.garrobex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.garrobex.stubs.server.Store.arr;
import static com.garrobex.stubs.server.Store.bool;
import static com.garrobex.stubs.server.Store.num;
import static com.garrobex.stubs.server.Store.str;

final class Actions {
    private final Store s;
    private final StubServer server;

    Actions(Store s, StubServer server) {
        this.s = s;
        this.server = server;
    }

    /** One request object: finds the account from "tg" or the Authorization header, then runs the action. */
    JsonObject dispatch(StubServer.Req r, JsonObject j) {
        String action = str(j, "action");
        String auth = r.auth(), tg = str(j, "tg");
        Store.Account a = action.equals("RightsAction") && s.byToken(auth) != null ? s.byToken(auth) : s.byToken(tg.isEmpty() ? auth : tg);
        if (a == null) return err("ERR401", "bad token");
        if (a.captcha && action.matches("GetMessageList|SyncMessages|SendMessage")) return err("ERR131", "pass the captcha first");
        switch (action) {
            case "ListFolders": return listFolders(a, j);
            case "GetMessageList": return getMessageList(a, j);
            case "SyncMessages": return syncMessages(a, j);
            case "GetSyncStatus": return getSyncStatus(a, j);
            case "SyncAccount": return ok();
            case "GetMailInfo": return getMailInfo(a, j);
            case "FolderAction": return folderAction(a, j);
            case "ClassificationAction": return classificationAction(a, j);
            case "ListPriorityEmails": return listPriorityEmails(a, j);
            case "Train": return train(a, j);
            case "GetMessage": return getMessage(a, j);
            case "SaveMessage": return saveMessage(a, j);
            case "AddPart": return addPart(a, j, r.files.get("file0"));
            case "SendMessage": return sendMessage(a, j);
            case "SnoozeAction": return snoozeAction(a, j);
            case "AddressAction": return addressAction(a, j);
            case "Campaign": return campaign(a, j);
            case "GetImage": return getImage(a, j);
            case "GetSettings": return getSettings(a, j);
            case "HiddenSettings": return hiddenSettings(a, j);
            case "UserFeedBack": return userFeedback(a, j);
            case "MessageAction": return messageAction(a, j, false);
            case "ThreadedMessageAction": return messageAction(a, j, true);
            case "AddressBookListing": return addressBookListing(a, j);
            case "ListAssets": return listAssets(a, j);
            case "SyncAssets": return syncAssets(a, j);
            case "GetAssets": return getAssets(a, j);
            case "SearchAssets": return searchAssets(a, j);
            case "AssetAction": return assetAction(a, j, false);
            case "AssetThreadAction": return assetAction(a, j, true);
            case "GetCustomStacks": return getCustomStacks(a, j);
            case "MergeCustomStacks": return mergeCustomStacks(a, j);
            case "GetCustomStackQuery": return getCustomStackQuery(a, j);
            case "UploadAsset": return uploadAsset(a, j, r.files.get("file0"));
            case "RightsAction": return rightsAction(a, j, s.byToken(auth) != null ? auth : tg);
            case "SetToken": return setToken(a, j);
            case "GetCaptchaURL": return getCaptchaUrl(a, j);
            case "RegisterDevice": return registerDevice(a, j);
            case "UnregisterDevice": return unregisterDevice(a, j);
            case "GetCalendars": return getCalendars(a, j);
            case "GetComponents": return getComponents(a, j);
            case "GetComponent": return getComponent(a, j);
            case "SetComponent": return setComponent(a, j);
            case "DeleteComponent": return deleteComponent(a, j);
            default: return err("ERR404", "unknown action " + action);
        }
    }

    // ---- envelope ----

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("isSuccess", true);
        return o;
    }

    static JsonObject err(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("isSuccess", false);
        o.addProperty("errCode", code);
        o.addProperty("error", msg);
        return o;
    }

    // ---- folders, lists, sync ----

    JsonObject listFolders(Store.Account a, JsonObject j) {
        JsonObject o = ok();
        o.add("folders", folders(a));
        return o;
    }

    JsonArray folders(Store.Account a) {
        JsonArray out = new JsonArray();
        for (Store.Folder f : a.folders.values()) {
            int unread = 0, total = 0;
            for (Store.Msg m : a.msgs.values()) if (m.folder.equals(f.iname)) { total++; if (!m.seen) unread++; }
            JsonArray x = new JsonArray();
            x.add(f.iname); x.add(f.name); x.add(f.parent); x.add(f.system ? 1 : 2); x.add(f.system ? 1 : 0); x.add(0);
            x.add(unread); x.add(total); x.add(f.type); x.add(f.system ? 0 : 1); x.add(0); x.add(0); x.add(0); x.add(0);
            out.add(x);
        }
        return out;
    }

    JsonObject getMessageList(Store.Account a, JsonObject j) {
        List<Store.Msg> sel = select(a, j);
        long before = num(j, "before", 0);
        if (before > 0) sel.removeIf(m -> m.received >= before);
        Comparator<Store.Msg> c = Comparator.comparingLong((Store.Msg m) -> m.received).thenComparingInt(m -> m.lid);
        sel.sort(str(j, "sortDir").startsWith("asc") ? c : c.reversed());
        int count = (int) num(j, "count", 50);
        if (count <= 0) count = 50;
        int off = (int) Math.min(num(j, "contctx", 0), sel.size());
        int end = Math.min(off + count, sel.size());
        JsonObject o = ok();
        JsonArray rows = new JsonArray(), cards = new JsonArray();
        for (Store.Msg m : sel.subList(off, end)) {
            rows.add(row(a, m));
            if (m.card != null) cards.add(cardAsset(a, m));
        }
        o.addProperty("more", end < sel.size());
        o.addProperty("contctx", end < sel.size() ? String.valueOf(end) : "");
        o.addProperty("atag", String.valueOf(a.tag));
        o.addProperty("cardAtag", String.valueOf(a.tag));
        o.add("rows", rows);
        if (bool(j, "includeFolders")) o.add("folders", folders(a));
        o.add("assetList", cards);
        return o;
    }

    /** The messages a list, search, stack or conversation request asks for. */
    List<Store.Msg> select(Store.Account a, JsonObject j) {
        List<Store.Msg> out = new ArrayList<>();
        String mid = str(j, "mid"), cid = str(j, "cid"), folder = str(j, "folder"), search = str(j, "search");
        Set<String> excl = strings(arr(j, "excludeFolders"));
        for (Store.Msg m : a.msgs.values()) {
            if (!mid.isEmpty()) {
                if (String.valueOf(m.lid).equals(mid)) out.add(m);
                continue;
            }
            if (!cid.isEmpty() && !m.cid.equals(cid)) continue;
            if (cid.isEmpty() && !folder.isEmpty() && !m.folder.equalsIgnoreCase(folder)) continue;
            if (excl.contains(m.folder)) continue;
            if (j.has("snoozeType") && !snoozeMatch(m, str(j, "snoozeType"))) continue;
            if (!search.isEmpty() && !search.equals("all") && !textMatch(m, search, str(j, "searchIn"))) continue;
            if (!filtersMatch(m, arr(j, "filters"))) continue;
            out.add(m);
        }
        return out;
    }

    static boolean snoozeMatch(Store.Msg m, String type) {
        long now = System.currentTimeMillis();
        if (type.toLowerCase(Locale.ROOT).contains("pop")) return m.snoozeUntil > 0 && m.snoozeUntil <= now;
        if (type.toLowerCase(Locale.ROOT).contains("snooz")) return m.snoozeUntil > now;
        return m.snoozeUntil > 0;
    }

    /** Every word of text occurs in the fields that searchIn names (subject, from, to, body; else all of them). */
    static boolean textMatch(Store.Msg m, String text, String in) {
        StringBuilder h = new StringBuilder();
        boolean all = !in.matches("(?i)subject|from|to|body");
        if (all || in.equalsIgnoreCase("subject")) h.append(m.subject).append(' ');
        if (all || in.equalsIgnoreCase("from")) h.append(m.fromEmail).append(' ').append(m.fromName).append(' ');
        if (all || in.equalsIgnoreCase("to")) for (List<String[]> l : List.of(m.to, m.cc)) for (String[] x : l) h.append(x[0]).append(' ').append(x[1]).append(' ');
        if (all || in.equalsIgnoreCase("body")) h.append(m.text).append(' ').append(m.html == null ? "" : m.html.replaceAll("<[^>]*>", " ")).append(' ');
        if (all) for (Store.Part p : m.parts) h.append(p.name).append(' ');
        String hay = h.toString().toLowerCase(Locale.ROOT);
        for (String w : text.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!hay.contains(w)) return false;
        return true;
    }

    static boolean filtersMatch(Store.Msg m, JsonArray filters) {
        for (JsonElement e : filters) {
            if (!e.isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                String k = f.getKey(), v = f.getValue().isJsonPrimitive() ? f.getValue().getAsString() : "";
                boolean want = !v.equalsIgnoreCase("false") && !v.equals("0");
                boolean pass;
                switch (k) {
                    case "query": pass = queryMatch(m, v); break;
                    case "alltext": pass = textMatch(m, v, ""); break;
                    case "from": case "to": case "subject": case "body": pass = textMatch(m, v, k); break;
                    case "isUnread": case "unread": case "unseen": pass = want == !m.seen; break;
                    case "isFlagged": case "flagged": pass = want == m.flagged; break;
                    case "hasAttachment": case "hasAttachments": pass = want == (attachmentCount(m) > 0); break;
                    case "folder": pass = m.folder.equalsIgnoreCase(v); break;
                    default: pass = true;
                }
                if (!pass) return false;
            }
        }
        return true;
    }

    /** "a OR b": any alternative whose terms all match; terms are conv:, from:, to:, subject:, tag:#, is:, has:, in:, or words. */
    static boolean queryMatch(Store.Msg m, String q) {
        for (String alt : q.split("\\s+OR\\s+")) {
            boolean all = true;
            Matcher t = Pattern.compile("(?:(\\w+):)?(\"[^\"]*\"|\\S+)").matcher(alt.trim());
            while (all && t.find()) {
                String k = t.group(1) == null ? "" : t.group(1).toLowerCase(Locale.ROOT), v = t.group(2).replace("\"", "");
                switch (k) {
                    case "conv": all = m.cid.equals(v); break;
                    case "from": case "to": case "subject": all = textMatch(m, v, k); break;
                    case "tag": all = textMatch(m, v.startsWith("#") ? v : "#" + v, ""); break;
                    case "in": case "folder": all = m.folder.equalsIgnoreCase(v); break;
                    case "has": all = attachmentCount(m) > 0; break;
                    case "is":
                        all = v.equals("unread") ? !m.seen : v.equals("read") ? m.seen : v.matches("flagged|starred") ? m.flagged : true;
                        break;
                    default: all = textMatch(m, v, "");
                }
            }
            if (all) return true;
        }
        return false;
    }

    static int attachmentCount(Store.Msg m) {
        int n = 0;
        for (Store.Part p : m.parts) if (p.contentId == null) n++;
        return n;
    }

    /** The positional message row (42 items). */
    JsonArray row(Store.Account a, Store.Msg m) {
        long now = System.currentTimeMillis();
        boolean inline = m.parts.stream().anyMatch(p -> p.contentId != null);
        JsonArray x = new JsonArray();
        x.add(m.lid); x.add(m.fromEmail); x.add(m.fromName); x.add(m.subject); x.add(m.received); x.add(0);
        x.add(attachmentCount(m)); x.add(inline ? 1 : 0); x.add(m.seen ? 1 : 0); x.add(m.seen ? 0 : 1); x.add(0);
        x.add(m.draft ? 1 : 0); x.add(m.answered ? 1 : 0); x.add(m.flagged ? 1 : 0); x.add(0);
        x.add("SPAM".equals(typeOf(a, m)) ? 1 : 0); x.add(0); x.add(0); x.add(0); x.add(a.isContact(m.fromEmail) ? 1 : 0);
        x.add(m.folder); x.add(snippet(m)); x.add(m.cid); x.add(0); x.add(0); x.add(m.forwarded ? 1 : 0);
        x.add(0); x.add(0); x.add(0); x.add(0);
        if (m.to.isEmpty()) { x.add(JsonNull.INSTANCE); x.add(JsonNull.INSTANCE); } else { x.add(m.to.get(0)[0]); x.add(m.to.get(0)[1]); }
        x.add(a.convCount(m.cid)); x.add(a.isMine(m.fromEmail) ? 1 : 0); x.add(m.gid);
        JsonArray classes = new JsonArray();
        m.classes.forEach(classes::add);
        x.add(classes); x.add(0); x.add(0); x.add(0);
        x.add(m.snoozeUntil <= 0 ? 0 : m.snoozeUntil > now ? 2 : 1);
        if (m.snoozeUntil > 0) { x.add(m.snoozeUntil); x.add(m.snoozeUntil); } else { x.add(JsonNull.INSTANCE); x.add(JsonNull.INSTANCE); }
        return x;
    }

    /** The keyed message form that card assets carry. */
    JsonObject keyed(Store.Account a, Store.Msg m) {
        JsonObject o = new JsonObject();
        o.addProperty("uniqueId", m.gid);
        o.addProperty("senderEmail", m.fromEmail);
        o.addProperty("senderName", m.fromName);
        o.addProperty("subject", m.subject);
        o.addProperty("receivedTime", m.received);
        o.addProperty("hasAttachments", attachmentCount(m));
        o.addProperty("isSeen", m.seen ? 1 : 0);
        o.addProperty("isDeleted", 0);
        o.addProperty("isDraft", m.draft ? 1 : 0);
        o.addProperty("isAnswered", m.answered ? 1 : 0);
        o.addProperty("isFlagged", m.flagged ? 1 : 0);
        o.addProperty("isForwarded", m.forwarded ? 1 : 0);
        o.addProperty("isRead", m.seen ? 1 : 0);
        o.addProperty("isAOLOffical", 0);
        o.addProperty("isBulk", 0);
        o.addProperty("isGoodMail", 0);
        o.addProperty("isToFromTopContact", a.isContact(m.fromEmail) ? 1 : 0);
        o.addProperty("isVoicemail", 0);
        o.addProperty("isFromMe", a.isMine(m.fromEmail) ? 1 : 0);
        o.addProperty("hasEmbeddedImages", m.parts.stream().anyMatch(p -> p.contentId != null) ? 1 : 0);
        o.addProperty("fragment", snippet(m));
        o.addProperty("folder", m.folder);
        o.addProperty("cid", m.cid);
        o.addProperty("convCount", a.convCount(m.cid));
        if (!m.to.isEmpty()) {
            o.addProperty("toAddress", m.to.get(0)[0]);
            o.addProperty("toDescription", m.to.get(0)[1]);
        }
        JsonArray classes = new JsonArray();
        m.classes.forEach(classes::add);
        o.add("classificationIds", classes);
        return o;
    }

    static String snippet(Store.Msg m) {
        String t = (m.text == null || m.text.isEmpty()) && m.html != null ? m.html.replaceAll("<[^>]*>", " ") : m.text == null ? "" : m.text;
        t = t.replaceAll("\\s+", " ").trim();
        return t.length() > 120 ? t.substring(0, 120) : t;
    }

    static String typeOf(Store.Account a, Store.Msg m) {
        Store.Folder f = a.folder(m.folder);
        return f == null ? "" : f.type;
    }

    JsonObject syncMessages(Store.Account a, JsonObject j) {
        long since = tag(j, "atag");
        if (since < 0 || since > a.tag) return err("ERR138", "unknown sync tag");
        long cardSince = str(j, "cardAtag").isEmpty() ? since : tag(j, "cardAtag");
        if (cardSince < 0 || cardSince > a.tag) cardSince = since;
        String[] ctx = str(j, "contctx").split(":");
        int off = ctx.length == 2 ? Integer.parseInt(ctx[0]) : 0;
        long upto = ctx.length == 2 ? Long.parseLong(ctx[1]) : a.tag;
        int limit = (int) num(j, "limitchg", 200);
        List<Store.Msg> changed = new ArrayList<>();
        for (Store.Msg m : a.msgs.values()) if (m.tag > since && m.tag <= upto) changed.add(m);
        changed.sort(Comparator.comparingLong(m -> m.tag));
        int end = Math.min(off + limit, changed.size());
        JsonObject o = ok();
        JsonArray rows = new JsonArray(), deleted = new JsonArray(), cards = new JsonArray(), goneCards = new JsonArray();
        for (Store.Msg m : changed.subList(Math.min(off, end), end)) {
            rows.add(row(a, m));
            if (m.card != null && m.tag > cardSince) cards.add(cardAsset(a, m));
        }
        if (off == 0) {
            for (Store.Gone g : a.gone) {
                if (g.tag <= upto && g.assetId == null && g.tag > since) deleted.add(g.lid);
                if (g.tag <= upto && g.type == 3 && g.tag > cardSince) goneCards.add(goneJson(g));
            }
        }
        o.addProperty("more", end < changed.size());
        o.addProperty("contctx", end < changed.size() ? end + ":" + upto : "");
        o.addProperty("atag", String.valueOf(upto));
        o.addProperty("cardAtag", String.valueOf(upto));
        o.addProperty("forceRefreshStatusCode", 0);
        if (bool(j, "includeFolders")) o.add("folders", folders(a));
        o.add("deletedMessageIds", deleted);
        o.add("rows", rows);
        o.add("cardRows", new JsonArray());
        o.add("assetList", cards);
        o.add("deletedAssetList", goneCards);
        return o;
    }

    static long tag(JsonObject j, String k) {
        try { return Long.parseLong(str(j, k)); } catch (NumberFormatException e) { return -1; }
    }

    JsonObject getSyncStatus(Store.Account a, JsonObject j) {
        JsonObject o = ok();
        o.addProperty("iic", true);
        o.addProperty("ifdc", true);
        o.addProperty("ifc", true);
        return o;
    }

    JsonObject getMailInfo(Store.Account a, JsonObject j) {
        JsonArray send = new JsonArray(), one = new JsonArray(), ids = new JsonArray(), id = new JsonArray();
        one.add(a.name); one.add(a.email); one.add(true);
        send.add(one);
        for (String alias : a.aliases) {
            JsonArray row = new JsonArray();
            row.add(a.name); row.add(alias); row.add(false);
            send.add(row);
        }
        id.add(1); id.add(a.email); id.add(a.name); id.add(a.provider);
        ids.add(id);
        JsonObject o = ok();
        o.addProperty("sendAddresses", send.toString());
        o.add("identities", ids);
        return o;
    }

    JsonObject folderAction(Store.Account a, JsonObject j) {
        String act = str(j, "folderAction"), newName = str(j, "newName");
        Store.Folder f = a.folder(str(j, "folder"));
        JsonObject o = ok();
        switch (act) {
            case "create": {
                if (newName.isEmpty()) return err("ERR1001", "no folder name");
                String parent = f != null && !f.system ? f.iname : "", iname = Store.userIname(a, parent, newName);
                Store.Folder nf = Store.addFolder(a, iname, newName, "USER", false);
                nf.parent = parent;
                a.bump();
                o.addProperty("iName", iname);
                return o;
            }
            case "rename":
                if (f == null || f.system) return err("ERR1002", "can't rename that folder");
                f.name = newName;
                a.bump();
                o.addProperty("iName", f.iname);
                return o;
            case "delete":
            case "empty":
                if (f == null || (f.system && act.equals("delete"))) return err("ERR1002", "can't " + act + " that folder");
                for (Store.Msg m : new ArrayList<>(a.msgs.values())) if (m.folder.equals(f.iname)) a.purge(m);
                if (act.equals("delete")) a.folders.remove(f.iname);
                a.bump();
                o.addProperty("iName", f.iname);
                return o;
            default:
                return err("ERR1003", "unknown folderAction " + act);
        }
    }

    JsonObject classificationAction(Store.Account a, JsonObject j) {
        JsonArray out = new JsonArray();
        for (JsonObject c : a.classifications) {
            JsonObject x = c.deepCopy();
            int id = (int) num(c, "id", 0), n = 0, unread = 0;
            for (Store.Msg m : a.msgs.values()) if (m.classes.contains(id)) { n++; if (!m.seen) unread++; }
            x.addProperty("numOfMessages", n);
            x.addProperty("numOfUnreadMessages", unread);
            if (!x.has("attributes")) x.add("attributes", new JsonArray());
            out.add(x);
        }
        JsonObject o = ok();
        o.add("classifications", out);
        return o;
    }

    /** Inbox messages, newest first, scored: trained answer, else flagged/answered or from a contact. */
    JsonObject listPriorityEmails(Store.Account a, JsonObject j) {
        List<Store.Msg> inbox = new ArrayList<>();
        for (Store.Msg m : a.msgs.values()) if (m.folder.equals("Inbox")) inbox.add(m);
        inbox.sort(Comparator.comparingLong((Store.Msg m) -> m.received).reversed());
        JsonArray list = new JsonArray();
        for (Store.Msg m : inbox.subList(0, Math.min(inbox.size(), (int) num(j, "limit", 50)))) {
            Boolean t = a.trained.get(m.lid);
            double p = t != null ? (t ? 1.0 : 0.0) : m.flagged || m.answered ? 0.9 : a.isContact(m.fromEmail) ? 0.7 : 0.2;
            JsonObject e = new JsonObject(), features = new JsonObject();
            features.addProperty("contact", a.isContact(m.fromEmail));
            features.addProperty("flagged", m.flagged);
            e.addProperty("uid", String.valueOf(m.lid));
            e.addProperty("isAlist", p >= 0.5);
            e.addProperty("prediction", p);
            e.add("features", features);
            list.add(e);
        }
        JsonObject o = ok();
        o.add("msgList", list);
        return o;
    }

    JsonObject train(Store.Account a, JsonObject j) {
        Store.Msg m = a.msgs.get((int) num(j, "mid", -1));
        if (m == null) return err("ERR1004", "no such message");
        a.trained.put(m.lid, bool(j, "isAlist"));
        return ok();
    }

    // ---- read, compose, send ----

    JsonObject getMessage(Store.Account a, JsonObject j) {
        Store.Msg m = a.msgs.get((int) num(j, "uid", -1));
        if (m == null) return err("ERR1004", "no such message");
        if (!bool(j, "peek") && !m.seen) {
            m.seen = true;
            a.touch(m);
        }
        JsonObject o = ok();
        o.addProperty("uid", String.valueOf(m.lid));
        o.addProperty("uniqueId", String.valueOf(m.gid));
        o.addProperty("cid", m.cid);
        o.addProperty("folder", m.folder);
        o.addProperty("folderType", typeOf(a, m));
        o.addProperty("subject", m.subject);
        o.addProperty("receivedTime", m.received);
        o.addProperty("body", m.html != null ? m.html : "<div>" + esc(m.text).replace("\n", "<br>") + "</div>");
        o.addProperty("textPlain", m.text != null && !m.text.isEmpty() ? m.text : snippet(m));
        o.addProperty("isPlain", m.html == null);
        o.add("from", people(List.<String[]>of(new String[] {m.fromEmail, m.fromName})));
        o.add("to", people(m.to));
        o.add("cc", people(m.cc));
        o.add("bcc", people(a.isMine(m.fromEmail) ? m.bcc : List.of()));
        JsonArray atts = new JsonArray(), inl = new JsonArray();
        for (Store.Part p : m.parts) (p.contentId == null ? atts : inl).add(partJson(a, m, p));
        o.add("attachments", atts);
        o.add("inlines", inl);
        o.addProperty("hasAttachments", atts.size() > 0);
        o.addProperty("hasInlines", inl.size() > 0);
        o.addProperty("hasLinksAndImages", m.html != null && m.html.matches("(?is).*(<img|href=).*"));
        o.addProperty("knownSender", a.isContact(m.fromEmail) || a.trusted.contains(m.fromEmail.toLowerCase(Locale.ROOT)));
        o.addProperty("isDraft", m.draft);
        o.addProperty("isFromMe", a.isMine(m.fromEmail));
        o.addProperty("isSeen", m.seen);
        o.addProperty("isRead", m.seen);
        o.addProperty("isFlagged", m.flagged);
        o.addProperty("isSpam", "SPAM".equals(typeOf(a, m)));
        o.addProperty("canUnsubscribe", m.canUnsubscribe && !a.unsubscribed.contains(m.fromEmail.toLowerCase(Locale.ROOT)));
        o.addProperty("isCertifiedMail", false);
        o.addProperty("isOfficialMail", false);
        o.addProperty("replyToAddrs", m.fromEmail);
        o.addProperty("sentTime", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.Instant.ofEpochMilli(m.received).atZone(java.time.ZoneOffset.UTC)));
        o.addProperty("messageID", m.messageId);
        o.addProperty("convCount", a.convCount(m.cid));
        o.add("inlineImgIds", new JsonArray());
        o.add("linkTracking", new JsonArray());
        return o;
    }

    static JsonArray people(List<String[]> list) {
        JsonArray out = new JsonArray();
        for (String[] p : list) {
            JsonObject o = new JsonObject();
            String name = p[1] == null || p[1].isEmpty() ? p[0] : p[1];
            o.addProperty("shorterDisplayForm", name);
            o.addProperty("userInputForm", p[0]);
            o.addProperty("displayForm", name + " <" + p[0] + ">");
            out.add(o);
        }
        return out;
    }

    JsonObject partJson(Store.Account a, Store.Msg m, Store.Part p) {
        JsonObject o = new JsonObject();
        String[] t = p.mime.split("/", 2);
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("size", p.data.length);
        o.addProperty("mimeType", p.mime);
        o.addProperty("baseType", t[0]);
        o.addProperty("subType", t.length > 1 ? t[1] : "");
        o.addProperty("url", partUrl(a, m, p));
        if (p.contentId != null) o.addProperty("contentId", p.contentId);
        return o;
    }

    /** A getPart URL that carries its own token, since attachment downloads send no headers. */
    String partUrl(Store.Account a, Store.Msg m, Store.Part p) {
        return server.baseUrl() + "webmail/getPart?scope=scope&uid=" + m.lid + "&partId=" + p.id
                + "&saveAs=" + enc(p.name) + "&tg=" + enc(s.tg(a));
    }

    JsonObject saveMessage(Store.Account a, JsonObject j) {
        Store.Msg m = compose(a, j, "Drafts");
        JsonObject o = ok();
        o.addProperty("savedMsgUID", m.lid);
        o.addProperty("uniqueId", m.gid);
        addParts(o, a, m);
        return o;
    }

    void addParts(JsonObject o, Store.Account a, Store.Msg m) {
        JsonArray atts = new JsonArray(), inl = new JsonArray();
        for (Store.Part p : m.parts) (p.contentId == null ? atts : inl).add(partJson(a, m, p));
        o.add("attachments", atts);
        o.add("inlines", inl);
    }

    /**
     * Builds a draft (reusing DraftMsgUID's) or a new message in folder from the compose object. Parts
     * named by the id lists come from the draft, else from SourceMsgUID; assets from srcMsgUID, and
     * from assetInfo's idInfo (srcMsgUID, srcAttIDs) in the mailbox of the group's token.
     */
    Store.Msg compose(Store.Account a, JsonObject j, String folder) {
        Store.Msg draft = a.msgs.get((int) num(j, "DraftMsgUID", -1));
        if (draft != null && !draft.draft) draft = null;
        Store.Msg src = draft != null ? draft : a.msgs.get((int) num(j, "SourceMsgUID", -1));
        Store.Msg m = folder.equals("Drafts") && draft != null ? draft : s.newMsg(a, folder);
        String[] from = Store.addr(str(j, "From"));
        m.fromEmail = from[0].isEmpty() ? a.email : from[0];
        m.fromName = a.name;
        m.to = Store.addrs(str(j, "To"));
        m.cc = Store.addrs(str(j, "Cc"));
        m.bcc = Store.addrs(str(j, "Bcc"));
        m.subject = str(j, "Subject");
        m.html = str(j, "RichBody").isEmpty() ? null : str(j, "RichBody");
        m.text = str(j, "PlainBody").isEmpty() && m.html != null ? m.html.replaceAll("<[^>]*>", " ").trim() : str(j, "PlainBody");
        m.received = System.currentTimeMillis();
        m.seen = true;
        m.draft = folder.equals("Drafts");
        m.inReplyTo = (int) num(j, "inReplyTo", num(j, "AnswerUID", 0));
        m.forwardOf = (int) num(j, "forwardOf", 0);
        Store.Msg orig = a.msgs.get(m.inReplyTo);
        m.parentMessageId = !str(j, "ParentMessageID").isEmpty() ? str(j, "ParentMessageID") : orig != null ? orig.messageId : m.parentMessageId;
        if (orig != null) m.cid = orig.cid;
        else if (m.parentMessageId != null)
            for (Store.Msg x : a.msgs.values()) if (x != m && m.parentMessageId.equals(x.messageId)) m.cid = x.cid;
        Set<String> want = new LinkedHashSet<>();
        for (String k : new String[] {"SourceAttachmentIDs", "SourceInlineIDs"}) want.addAll(strings(arr(j, k)));
        for (String k : new String[] {"attachments", "inlines"})
            for (JsonElement e : arr(j, k)) if (e.isJsonObject() && str(e.getAsJsonObject(), "srcMsgUID").isEmpty()) want.add(str(e.getAsJsonObject(), "id"));
        List<Store.Part> parts = new ArrayList<>();
        if (src != null) for (Store.Part p : src.parts) if (want.contains(p.id)) parts.add(p);
        for (JsonElement e : arr(j, "attachments")) {
            if (!e.isJsonObject() || str(e.getAsJsonObject(), "srcMsgUID").isEmpty()) continue;
            Store.Msg from2 = a.msgs.get((int) num(e.getAsJsonObject(), "srcMsgUID", -1));
            Store.Part p = from2 == null ? null : from2.part(str(e.getAsJsonObject(), "id"));
            if (p != null) parts.add(p);
        }
        for (JsonElement e : arr(j, "assetInfo")) {
            Store.Account owner = s.byToken(str(e.getAsJsonObject(), "tg").isEmpty() ? str(e.getAsJsonObject(), "token") : str(e.getAsJsonObject(), "tg"));
            for (JsonElement x : arr(e.getAsJsonObject(), "idInfo")) {
                Store.Msg from2 = (owner != null ? owner : a).msgs.get((int) num(x.getAsJsonObject(), "srcMsgUID", -1));
                if (from2 != null) for (String id : strings(arr(x.getAsJsonObject(), "srcAttIDs"))) if (from2.part(id) != null) parts.add(from2.part(id));
            }
        }
        if (m != src) {
            m.parts = new ArrayList<>();
            for (Store.Part p : parts) m.parts.add(copy(p, String.valueOf(m.nextPartId())));
        } else {
            m.parts = parts;
        }
        a.touch(m);
        return m;
    }

    static Store.Part copy(Store.Part p, String id) {
        Store.Part c = new Store.Part();
        c.id = id; c.name = p.name; c.mime = p.mime; c.contentId = p.contentId; c.data = p.data;
        return c;
    }

    JsonObject addPart(Store.Account a, JsonObject j, Store.Part file) {
        Store.Msg d = a.msgs.get((int) num(j, "SourceMsgUID", -1));
        if (d == null || !d.draft) return err("ERR1004", "no such draft");
        if (file == null) return err("ERR1005", "no file0 part");
        d.parts.add(copy(file, String.valueOf(d.nextPartId())));
        a.touch(d);
        JsonObject o = ok();
        o.addProperty("savedMsgUID", d.lid);
        addParts(o, a, d);
        return o;
    }

    JsonObject sendMessage(Store.Account a, JsonObject j) {
        String sid = str(j, "sid");
        if (!sid.isEmpty() && a.sentIds.contains(sid)) return ok();
        if (Store.addrs(str(j, "To") + "," + str(j, "Cc") + "," + str(j, "Bcc")).isEmpty()) return err("ERR1006", "no recipients");
        if (!sid.isEmpty()) a.sentIds.add(sid);
        Store.Msg draft = a.msgs.get((int) num(j, "DraftMsgUID", -1));
        Store.Msg m = compose(a, j, "Sent");
        if (draft != null && draft.draft) a.purge(draft);
        Store.Msg orig = a.msgs.get(m.inReplyTo);
        if (orig != null) { orig.answered = true; a.touch(orig); }
        Store.Msg fwd = a.msgs.get(m.forwardOf);
        if (fwd != null) { fwd.forwarded = true; a.touch(fwd); }
        deliver(a, m);
        JsonObject o = ok();
        o.addProperty("savedMsgUID", m.lid);
        o.addProperty("uniqueId", m.gid);
        return o;
    }

    /** A copy in the Inbox of each recipient who has a mailbox here (no Bcc list in the copies). */
    void deliver(Store.Account sender, Store.Msg m) {
        Set<Store.Account> done = new HashSet<>();
        List<String[]> all = new ArrayList<>(m.to);
        all.addAll(m.cc);
        all.addAll(m.bcc);
        for (String[] r : all) {
            Store.Account b = s.account(r[0]);
            if (b == null || !done.add(b)) continue;
            Store.Msg c = s.newMsg(b, "Inbox");
            c.fromEmail = m.fromEmail; c.fromName = m.fromName; c.to = m.to; c.cc = m.cc;
            c.subject = m.subject; c.html = m.html; c.text = m.text; c.received = m.received;
            c.messageId = m.messageId; c.parentMessageId = m.parentMessageId;
            for (Store.Part p : m.parts) c.parts.add(copy(p, p.id));
            if (m.parentMessageId != null)
                for (Store.Msg x : b.msgs.values()) if (x != c && m.parentMessageId.equals(x.messageId)) c.cid = x.cid;
            b.touch(c);
        }
    }

    JsonObject snoozeAction(Store.Account a, JsonObject j) {
        boolean snooze = str(j, "snoozeAction").equals("snooze");
        Set<String> uids = strings(arr(j, "uids")), cids = strings(arr(j, "cids"));
        long before = num(j, "before", 0), until = num(j, "expirationTime", 0);
        if (snooze && until <= System.currentTimeMillis()) return err("ERR1007", "expirationTime must be in the future");
        for (Store.Msg m : a.msgs.values()) {
            boolean hit = uids.contains(String.valueOf(m.lid)) || (cids.contains(m.cid) && (before <= 0 || m.received <= before));
            if (!hit) continue;
            m.snoozeUntil = snooze ? until : 0;
            a.touch(m);
        }
        return ok();
    }

    /** seen, unseen, flagged, unFlagged, move, delete, reportSpam, unsubscribe, archive. */
    JsonObject messageAction(Store.Account a, JsonObject j, boolean threaded) {
        List<Store.Msg> t = targets(a, j, threaded);
        String act = str(j, "messageAction");
        for (Store.Msg m : t) {
            switch (act) {
                case "seen": case "unseen": m.seen = act.equals("seen"); break;
                case "flagged": case "unFlagged": m.flagged = act.equals("flagged"); break;
                case "move": {
                    Store.Folder d = a.folder(str(j, "destFolder"));
                    if (d == null) return err("ERR1002", "no such folder " + str(j, "destFolder"));
                    m.folder = d.iname;
                    break;
                }
                case "delete":
                    if ("DELETED".equals(typeOf(a, m))) { a.purge(m); continue; }
                    m.folder = a.folderOfType("DELETED").iname;
                    break;
                case "reportSpam":
                    m.folder = (!j.has("isSpam") || bool(j, "isSpam") ? a.folderOfType("SPAM") : a.folderOfType("INBOX")).iname;
                    break;
                case "archive": m.folder = a.folderOfType("ARCHIVE").iname; break;
                case "unsubscribe": a.unsubscribed.add(m.fromEmail.toLowerCase(Locale.ROOT)); continue;
                default: return err("ERR1003", "unknown messageAction " + act);
            }
            if (!m.folder.equals("Drafts")) m.draft = false;
            a.touch(m);
        }
        JsonObject o = ok();
        o.addProperty("count", t.size());
        return o;
    }

    List<Store.Msg> targets(Store.Account a, JsonObject j, boolean threaded) {
        String folder = str(j, "folder");
        boolean all = bool(j, "isAllSelected");
        Set<String> ids = threaded ? strings(arr(j, "cids")) : uidSet(j.get("uids"));
        Set<String> ex = threaded ? strings(arr(j, "xcids")) : uidSet(j.get("xuids"));
        long before = num(j, "before", 0);
        List<Store.Msg> out = new ArrayList<>();
        for (Store.Msg m : a.msgs.values()) {
            boolean inScope = folder.isEmpty() || m.folder.equalsIgnoreCase(folder);
            String key = threaded ? m.cid : String.valueOf(m.lid);
            if (all) {
                if (inScope && !ex.contains(key) && filtersMatch(m, arr(j, "filters"))) out.add(m);
            } else if (threaded) {
                if (ids.contains(key) && inScope && (before <= 0 || m.received <= before)) out.add(m);
            } else if (ids.contains(key)) {
                out.add(m);
            }
        }
        return out;
    }

    /** uids as {"Inbox":[101,102]} or [101,102]. */
    static Set<String> uidSet(JsonElement e) {
        Set<String> out = new HashSet<>();
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) return strings(e.getAsJsonArray());
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet())
            if (f.getValue().isJsonArray()) out.addAll(strings(f.getValue().getAsJsonArray()));
        return out;
    }

    JsonObject addressAction(Store.Account a, JsonObject j) {
        String act = str(j, "addressAction");
        if (act.equals("AddFromAddresses") || act.equals("RemoveFromAddresses")) {
            // fromAddresses: [name, address, primary] rows, as the sendAddresses list gives them
            for (JsonElement e : arr(j, "fromAddresses")) {
                String addr = e.getAsJsonArray().get(1).getAsString().toLowerCase(Locale.ROOT);
                if (!addr.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || a.isMine(addr)) return err("ERR1001", "bad from address " + addr);
                if (act.startsWith("Add")) a.aliases.add(addr); else a.aliases.remove(addr);
            }
            return ok();
        }
        if (!act.equals("AddorRemoveTrustedSender")) return err("ERR1003", "unknown addressAction");
        String addr = str(j, "knownAddress").toLowerCase(Locale.ROOT);
        if (addr.isEmpty()) return err("ERR1001", "no knownAddress");
        if (bool(j, "deleteAddr")) a.trusted.remove(addr); else a.trusted.add(addr);
        return ok();
    }

    JsonObject campaign(Store.Account a, JsonObject j) {
        JsonArray okList = new JsonArray(), bad = new JsonArray();
        for (JsonElement e : arr(j, "campaign")) {
            String to = str(e.getAsJsonObject(), "toEmailAddress");
            JsonObject r = new JsonObject();
            r.addProperty("emailAddress", to);
            if (to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { okList.add(r); a.invites.add(e.getAsJsonObject()); } else bad.add(r);
        }
        JsonObject o = ok();
        o.add("inviteSuccessful", okList);
        o.add("inviteFailure", bad);
        return o;
    }

    JsonObject getImage(Store.Account a, JsonObject j) {
        JsonObject o = ok();
        o.addProperty("url", server.baseUrl() + "webmail/image?type=" + enc(str(j, "type")) + "&keyword=" + enc(str(j, "keyword")));
        o.addProperty("checkImgInterval", 86400);
        return o;
    }

    JsonObject getSettings(Store.Account a, JsonObject j) {
        JsonObject set = new JsonObject();
        set.addProperty("FromDisplayName", a.name);
        set.addProperty("AccountDescription", "");
        set.addProperty("AccountColor", "");
        set.addProperty("GuidHash", a.guid);
        set.addProperty("ViewNewOld", "false");
        set.addProperty("HiddenEvents", "");
        set.addProperty("WSSConnectError", false);
        for (Map.Entry<String, JsonElement> e : a.settings.entrySet()) set.add(e.getKey(), e.getValue());
        JsonObject o = ok();
        o.add("settings", set);
        return o;
    }

    JsonObject hiddenSettings(Store.Account a, JsonObject j) {
        for (Map.Entry<String, JsonElement> e : j.entrySet())
            if (!Set.of("action", "scope", "tg", "collectionId").contains(e.getKey())) a.settings.add(e.getKey(), e.getValue());
        if (!str(j, "FromDisplayName").isEmpty()) a.name = str(j, "FromDisplayName");
        return ok();
    }

    /** Stores the feedback; a reclassification moves the message to its destination classification. */
    JsonObject userFeedback(Store.Account a, JsonObject j) {
        a.feedback.add(j);
        for (JsonElement e : arr(j, "feedbackInfo")) {
            JsonObject f = e.getAsJsonObject();
            Store.Msg m = a.msgs.get((int) num(f, "mid", -1));
            long dest = num(f, "destinationClassificationId", -1);
            if (m != null && dest >= 0) {
                m.classes = new ArrayList<>(List.of((int) dest));
                a.touch(m);
            }
        }
        return ok();
    }

    // ---- contacts ----

    JsonObject addressBookListing(Store.Account a, JsonObject j) {
        JsonArray data = new JsonArray();
        a.contacts.forEach(data::add);
        JsonObject o = ok();
        o.addProperty("statusCode", 200);
        o.add("data", data);
        return o;
    }

    // ---- assets and stacks ----

    List<JsonObject> assets(Store.Account a, int type) {
        List<JsonObject> out = new ArrayList<>();
        for (Store.Msg m : a.msgs.values()) {
            if (m.draft) continue;
            if (type == 3) { if (m.card != null) out.add(cardAsset(a, m)); continue; }
            for (Store.Part p : m.parts) if (p.contentId == null && Store.assetType(p) == type) out.add(asset(a, m, p));
        }
        return out;
    }

    JsonObject asset(Store.Account a, Store.Msg m, Store.Part p) {
        String id = Store.assetId(m, p);
        JsonObject o = new JsonObject(), msg = new JsonObject();
        o.addProperty("mid", m.lid);
        o.addProperty("id", id);
        o.addProperty("name", p.name);
        o.addProperty("date", m.received);
        o.addProperty("size", p.data.length);
        o.addProperty("hash", Store.hex(p.data).substring(0, 16));
        o.addProperty("threadId", m.cid);
        o.addProperty("sourcePart", p.id);
        o.addProperty("mimeType", p.mime);
        o.addProperty("getPartUrl", partUrl(a, m, p));
        msg.addProperty("senderEmail", m.fromEmail);
        msg.addProperty("senderName", m.fromName);
        msg.addProperty("subject", m.subject);
        msg.addProperty("folder", m.folder);
        msg.addProperty("uniqueId", String.valueOf(m.gid));
        o.add("message", msg);
        o.add("attrs", attrs(a, id));
        o.addProperty("tag", Math.max(m.tag, a.assetTags.getOrDefault(id, 0L)));
        return o;
    }

    JsonObject cardAsset(Store.Account a, Store.Msg m) {
        String id = "c" + m.gid;
        JsonObject o = new JsonObject();
        JsonElement data = m.card.get("extractedData");
        o.addProperty("mid", m.lid);
        o.addProperty("id", id);
        o.addProperty("name", m.subject);
        o.addProperty("date", m.received);
        o.addProperty("dateOfInterest", m.card.has("dateOfInterest") ? Store.time(str(m.card, "dateOfInterest")) : m.received);
        o.addProperty("hash", Store.hex(String.valueOf(data)).substring(0, 16));
        o.addProperty("threadId", m.cid);
        // the app reads the entity list from an object: {"extractedData":[...]}
        o.addProperty("extractedData", data == null ? "{}" : data.isJsonPrimitive() ? data.getAsString()
                : data.isJsonArray() ? "{\"extractedData\":" + data + "}" : data.toString());
        o.add("message", keyed(a, m));
        o.add("attrs", attrs(a, id));
        o.addProperty("tag", Math.max(m.tag, a.assetTags.getOrDefault(id, 0L)));
        return o;
    }

    static JsonArray attrs(Store.Account a, String id) {
        JsonArray out = new JsonArray();
        JsonObject at = a.assetAttrs.get(id);
        if (at != null) for (Map.Entry<String, JsonElement> e : at.entrySet()) {
            JsonObject x = new JsonObject();
            x.addProperty("name", e.getKey());
            x.add("value", e.getValue());
            out.add(x);
        }
        return out;
    }

    static JsonObject goneJson(Store.Gone g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.assetId);
        o.addProperty("mid", g.lid);
        o.addProperty("date", g.date);
        return o;
    }

    static void sortAssets(List<JsonObject> list, String sort) {
        ToLongFunction<JsonObject> date = x -> num(x, sort.startsWith("dateOfInterest") ? "dateOfInterest" : "date", 0);
        Comparator<JsonObject> c;
        if (sort.equals("senderAsc")) c = Comparator.comparing(x -> str(x.getAsJsonObject("message"), "senderEmail").toLowerCase(Locale.ROOT));
        else if (sort.equals("nameAsc")) c = Comparator.comparing(x -> str(x, "name").toLowerCase(Locale.ROOT));
        else c = sort.endsWith("Asc") ? Comparator.comparingLong(date) : Comparator.comparingLong(date).reversed();
        list.sort(c);
    }

    JsonObject pageOfAssets(Store.Account a, List<JsonObject> list, JsonObject j, String countKey) {
        sortAssets(list, str(j, "sort"));
        int limit = (int) num(j, countKey, 50);
        if (limit <= 0) limit = 50;
        int off = (int) Math.min(num(j, "contctx", 0), list.size()), end = Math.min(off + limit, list.size());
        JsonArray out = new JsonArray();
        list.subList(off, end).forEach(out::add);
        JsonObject o = ok();
        o.addProperty("contctx", end < list.size() ? String.valueOf(end) : "");
        o.addProperty("more", end < list.size());
        o.addProperty("atag", String.valueOf(a.tag));
        o.add("assetList", out);
        return o;
    }

    JsonObject listAssets(Store.Account a, JsonObject j) {
        int type = (int) num(j, "type", 1);
        List<JsonObject> list = assets(a, type);
        long from = num(j, "startDateOfInterest", 0);
        if (from > 0) list.removeIf(x -> num(x, "dateOfInterest", 0) < from);
        return pageOfAssets(a, list, j, "limit");
    }

    JsonObject syncAssets(Store.Account a, JsonObject j) {
        int type = (int) num(j, "type", 1);
        long since = tag(j, "atag");
        if (since < 0 || since > a.tag) return err("ERR138", "unknown sync tag");
        String[] ctx = str(j, "contctx").split(":");
        int off = ctx.length == 2 ? Integer.parseInt(ctx[0]) : 0;
        long upto = ctx.length == 2 ? Long.parseLong(ctx[1]) : a.tag;
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject x : assets(a, type)) if (num(x, "tag", 0) > since && num(x, "tag", 0) <= upto) changed.add(x);
        changed.sort(Comparator.comparingLong(x -> num(x, "tag", 0)));
        int end = Math.min(off + (int) num(j, "limit", 200), changed.size());
        JsonArray out = new JsonArray(), gone = new JsonArray();
        changed.subList(Math.min(off, end), end).forEach(out::add);
        if (off == 0) for (Store.Gone g : a.gone) if (g.assetId != null && g.type == type && g.tag > since && g.tag <= upto) gone.add(goneJson(g));
        JsonObject o = ok();
        o.addProperty("contctx", end < changed.size() ? end + ":" + upto : "");
        o.addProperty("atag", String.valueOf(upto));
        o.add("assetList", out);
        o.add("deletedAssetList", gone);
        return o;
    }

    JsonObject getAssets(Store.Account a, JsonObject j) {
        Set<String> mids = strings(arr(j, "mids"));
        JsonArray out = new JsonArray();
        for (JsonObject x : assets(a, (int) num(j, "type", 1))) if (mids.contains(str(x, "mid"))) out.add(x);
        JsonObject o = ok();
        o.add("assetList", out);
        return o;
    }

    JsonObject searchAssets(Store.Account a, JsonObject j) {
        String text = str(j, "search");
        Set<String> excl = strings(arr(j, "excludeFolders"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject x : assets(a, (int) num(j, "type", 1))) {
            Store.Msg m = a.msgs.get((int) num(x, "mid", -1));
            if (m == null || excl.contains(m.folder)) continue;
            boolean hit = text.isEmpty() || str(x, "name").toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)) || textMatch(m, text, "");
            if (hit && filtersMatch(m, arr(j, "filters"))) list.add(x);
        }
        return pageOfAssets(a, list, j, "count");
    }

    /** hide/unhide by asset id, or the thread actions (Hide/UnHide/HideUntil by thread, Star/UnStar). */
    JsonObject assetAction(Store.Account a, JsonObject j, boolean thread) {
        String act = thread ? str(j, "actionType") : str(j, "assetAction");
        Set<String> ids = strings(arr(j, "assetIds")), tids = strings(arr(j, "tids"));
        List<String> hit = new ArrayList<>();
        for (int type = 1; type <= 3; type++)
            for (JsonObject x : assets(a, type))
                if (ids.contains(str(x, "id")) || (thread && (tids.contains(str(x, "threadId")) || ids.contains(str(x, "threadId"))))) hit.add(str(x, "id"));
        for (String id : hit) {
            JsonObject at = a.assetAttrs.computeIfAbsent(id, k -> new JsonObject());
            switch (act) {
                case "hide": case "HideByThreadIds": at.addProperty("hide", 1); break;
                case "unhide": case "UnHideByThreadIds": at.remove("hide"); at.remove("hideUntil"); break;
                case "HideUntilByThreadIds": at.addProperty("hideUntil", System.currentTimeMillis()); break;
                case "StarByThreadId": at.addProperty("star", 1); break;
                case "UnStarByThreadId": at.remove("star"); break;
                default: return err("ERR1003", "unknown asset action " + act);
            }
            a.assetTags.put(id, a.bump());
        }
        JsonObject o = ok();
        o.addProperty("count", hit.size());
        return o;
    }

    JsonObject getCustomStacks(Store.Account a, JsonObject j) {
        JsonArray out = new JsonArray();
        a.stacks.forEach(out::add);
        JsonObject o = ok();
        o.add("stacks", out);
        return o;
    }

    /** Stacks with a known id replace it ("deleted":true removes it); stacks without one are added. */
    JsonObject mergeCustomStacks(Store.Account a, JsonObject j) {
        for (JsonElement e : arr(j, "stacks")) {
            JsonObject st = e.getAsJsonObject().deepCopy();
            // a new stack gets an id that no stack of the account holds yet (the seed's "s1" among them)
            if (str(st, "id").isEmpty())
                do st.addProperty("id", "s" + s.nextId++);
                while (a.stacks.stream().anyMatch(x -> str(x, "id").equals(str(st, "id"))));
            a.stacks.removeIf(x -> str(x, "id").equals(str(st, "id")));
            if (!bool(st, "deleted")) {
                st.addProperty("updatedDate", System.currentTimeMillis());
                a.stacks.add(st);
            }
        }
        return getCustomStacks(a, j);
    }

    JsonObject getCustomStackQuery(Store.Account a, JsonObject j) {
        List<String> terms = new ArrayList<>();
        JsonObject f = j.has("filters") && j.get("filters").isJsonObject() ? j.getAsJsonObject("filters") : new JsonObject();
        for (String k : new String[] {"from", "to", "subject"})
            for (String v : strings(arr(f, k))) terms.add(k + ":" + (v.contains(" ") ? "\"" + v + "\"" : v));
        if (terms.isEmpty()) return err("ERR1001", "no filters");
        JsonObject o = ok();
        o.addProperty("query", String.join(" OR ", terms));
        return o;
    }

    JsonObject uploadAsset(Store.Account a, JsonObject j, Store.Part file) {
        if (file == null) return err("ERR1005", "no file0 part");
        String id = "u" + s.nextId++;
        a.uploads.put(id, file);
        for (JsonObject st : a.stacks) if (str(st, "id").equals(str(j, "collectionId"))) st.addProperty("assetId", id);
        JsonObject o = ok();
        o.addProperty("id", id);
        return o;
    }

    // ---- sign-in related RPC ----

    /** The rights of a's collection; isPrimaryChanged tells the app of token once that its primary changed elsewhere. */
    JsonObject rightsAction(Store.Account a, JsonObject j, String token) {
        Store.Account primary = a;
        for (Map.Entry<String, LinkedHashSet<String>> c : s.collections.entrySet())
            if (c.getValue().contains(a.email.toLowerCase(Locale.ROOT))) primary = s.account(c.getKey());
        String colId = Store.collectionId(primary);
        JsonObject o = ok();
        o.addProperty("collectionId", colId);
        if (str(j, "rightsAction").equals("getCollectionInfo")) {
            o.addProperty("email", primary.email);
            return o;
        }
        if (!str(j, "rightsAction").equals("list")) return err("ERR2400", "unknown rightsAction");
        JsonArray rights = new JsonArray();
        for (Store.Account m : s.collection(primary)) {
            JsonObject r = new JsonObject();
            JsonArray from = new JsonArray();
            from.add(m.email);
            for (String alias : m.aliases) from.add(alias);
            r.addProperty("email", m.email);
            r.addProperty("tg", s.tg(m));
            r.addProperty("fromDisplay", m.name);
            r.addProperty("signature", str(m.settings, "SignaturePhone"));
            r.addProperty("providerName", m.provider);
            r.addProperty("state", 1);
            r.addProperty("AccountDescription", str(m.settings, "AccountDescription"));
            r.addProperty("AccountColor", str(m.settings, "AccountColor"));
            r.add("fromAddresses", from);
            r.addProperty("collectionId", colId);
            rights.add(r);
        }
        JsonObject p = new JsonObject();
        JsonArray pf = new JsonArray();
        pf.add(primary.email);
        p.addProperty("email", primary.email);
        p.add("fromAddresses", pf);
        o.addProperty("isPrimaryChanged", s.primaryUntold.remove(token));
        o.add("primary", p);
        o.add("rights", rights);
        return o;
    }

    /** A signed-in device hands its account to a waiting QR login code. */
    JsonObject setToken(Store.Account a, JsonObject j) {
        Store.LoginCode c = s.loginCodes.get(str(j, "id"));
        if (c == null || c.expires < System.currentTimeMillis()) return err("ERR1008", "unknown or expired login code");
        if (!a.isMine(str(j, "email")) && !str(j, "email").isEmpty()) return err("ERR1009", "email is not this account's");
        c.email = a.email;
        c.token = s.issue(a.email);
        return ok();
    }

    JsonObject getCaptchaUrl(Store.Account a, JsonObject j) {
        JsonArray url = new JsonArray();
        String ticket = s.randomId(12);
        s.captchas.put(ticket, a.email);
        url.add(server.baseUrl() + "webmail/captcha?t=" + ticket + "&dest=" + enc(str(j, "destUrl")));
        JsonObject o = ok();
        o.add("url", url);
        return o;
    }

    JsonObject registerDevice(Store.Account a, JsonObject j) {
        String id = str(j, "id");
        if (id.isEmpty()) return err("ERR1001", "no device id");
        JsonObject d = j.deepCopy();
        d.remove("tg");
        d.addProperty("registered", System.currentTimeMillis());
        JsonObject old = a.devices.get(id);
        d.addProperty("tag", old != null ? str(old, "tag") : "pt" + s.nextId++);
        a.devices.put(id, d);
        JsonObject o = ok();
        o.addProperty("tag", str(d, "tag"));
        o.addProperty("guid", a.guid);
        return o;
    }

    JsonObject unregisterDevice(Store.Account a, JsonObject j) {
        return a.devices.remove(str(j, "id")) != null ? ok() : err("ERR1004", "no such device");
    }

    // ---- calendar ----

    JsonObject getCalendars(Store.Account a, JsonObject j) {
        JsonArray cals = new JsonArray(), opts = new JsonArray();
        a.calendars.forEach(cals::add);
        opts.add("DISPLAY");
        opts.add("EMAIL");
        JsonObject cap = new JsonObject();
        cap.addProperty("availability", "yes");
        cap.addProperty("scheduling", "yes");
        cap.addProperty("sensitivity", "yes");
        cap.add("remindOptions", opts);
        JsonObject o = ok();
        o.add("calendars", cals);
        o.add("capabilities", cap);
        o.addProperty("provider", a.provider);
        return o;
    }

    boolean hasCalendar(Store.Account a, String calid) {
        for (JsonObject c : a.calendars) if (str(c, "calid").equals(calid)) return true;
        return false;
    }

    /** Range (dtstart/dtend, recurrences unrolled) or paged (count/context) event fetch of one calendar. */
    JsonObject getComponents(Store.Account a, JsonObject j) {
        String calid = str(j, "calid");
        if (!hasCalendar(a, calid)) return err("ERR1010", "no such calendar " + calid);
        long from = Calendars.parse(str(j, "dtstart"), "UTC"), to = Calendars.parse(str(j, "dtend"), "UTC");
        JsonArray comps = new JsonArray();
        JsonObject o = ok();
        if (from >= 0 || to >= 0) {
            for (JsonObject ev : a.events.values())
                if (str(ev, "calid").equals(calid)) expand(ev, from < 0 ? Long.MIN_VALUE / 2 : from, to < 0 ? Long.MAX_VALUE / 2 : to, bool(j, "unrollRecur"), comps);
            o.addProperty("context", "");
        } else {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject ev : a.events.values()) if (str(ev, "calid").equals(calid)) list.add(ev);
            int off = (int) Math.min(num(j, "context", 0), list.size()), count = (int) num(j, "count", 0);
            int end = count > 0 ? Math.min(off + count, list.size()) : list.size();
            for (JsonObject ev : list.subList(off, end)) comps.add(out(ev, Calendars.start(ev), false));
            o.addProperty("context", end < list.size() ? String.valueOf(end) : "");
        }
        o.add("comps", comps);
        return o;
    }

    JsonObject getComponent(Store.Account a, JsonObject j) {
        JsonObject ev = a.events.get(str(j, "id"));
        if (ev == null) return err("ERR1011", "no such event");
        JsonArray comps = new JsonArray();
        long from = Calendars.parse(str(j, "dtstart"), "UTC"), to = Calendars.parse(str(j, "dtend"), "UTC");
        if (from >= 0 && to >= 0) expand(ev, from, to, bool(j, "unrollRecur"), comps);
        else comps.add(out(ev, Calendars.start(ev), false));
        JsonObject o = ok();
        o.addProperty("context", "");
        o.add("comps", comps);
        return o;
    }

    void expand(JsonObject ev, long from, long to, boolean unroll, JsonArray into) {
        if (!unroll || str(ev, "rrule").isEmpty()) {
            if (!Calendars.occurrences(ev, from, to).isEmpty()) into.add(out(ev, Calendars.start(ev), false));
            return;
        }
        for (long t : Calendars.occurrences(ev, from, to)) into.add(out(ev, t, true));
    }

    /** An event as the client reads it: times in UTC, an occurrence carrying its recurrence id. */
    static JsonObject out(JsonObject ev, long start, boolean occurrence) {
        String rid = Calendars.utc(start);
        JsonObject base = ev.deepCopy();
        JsonObject over = ev.has("overrides") ? ev.getAsJsonObject("overrides").getAsJsonObject(rid) : null;
        if (over != null) for (Map.Entry<String, JsonElement> e : over.entrySet()) base.add(e.getKey(), e.getValue());
        long len = Calendars.end(ev) - Calendars.start(ev);
        long st = over != null && over.has("start") ? Calendars.start(base) : start;
        long en = over != null && over.has("end") ? Calendars.end(base) : st + len;
        base.remove("overrides");
        base.remove("exdates");
        base.addProperty("start", Calendars.utc(st));
        base.addProperty("end", Calendars.utc(en));
        if (occurrence) base.addProperty("recurrence", rid);
        return base;
    }

    static final Set<String> EVENT_FIELDS = Set.of("summary", "description", "location", "start", "end", "tzid", "allDay",
            "showAs", "sensitivity", "rrule", "attendees", "alarms", "organizer", "STATUS", "reminderEnabled", "reminderLeadTime");

    /** Creates or edits an event (one occurrence when rid is given), or records an invitation reply. */
    JsonObject setComponent(Store.Account a, JsonObject j) {
        String calid = str(j, "calid"), id = str(j, "id"), rid = str(j, "rid");
        if (!hasCalendar(a, calid)) return err("ERR1010", "no such calendar " + calid);
        JsonObject ev = id.isEmpty() ? null : a.events.get(id);
        if (j.has("reply")) return reply(a, j, calid, id, ev);
        if (ev == null) {
            ev = new JsonObject();
            ev.addProperty("id", id.isEmpty() ? "ev" + s.nextId++ : id);
            ev.addProperty("calid", calid);
            JsonObject org = new JsonObject();
            org.addProperty("email", a.email);
            org.addProperty("CN", a.name);
            ev.add("organizer", org);
            a.events.put(str(ev, "id"), ev);
        }
        JsonObject target = ev;
        if (!rid.isEmpty()) {
            if (!ev.has("overrides")) ev.add("overrides", new JsonObject());
            target = new JsonObject();
            ev.getAsJsonObject("overrides").add(Calendars.utc(Calendars.parse(rid, str(ev, "tzid"))), target);
        }
        for (Map.Entry<String, JsonElement> e : j.entrySet()) if (EVENT_FIELDS.contains(e.getKey())) target.add(e.getKey(), e.getValue());
        if (!rid.isEmpty() && target.has("start") && !target.has("tzid")) target.add("tzid", ev.get("tzid"));
        ev.addProperty("calid", calid);
        ev.addProperty("last-modified", Calendars.utc(System.currentTimeMillis()));
        JsonObject o = ok();
        o.addProperty("id", str(ev, "id"));
        return o;
    }

    JsonObject reply(Store.Account a, JsonObject j, String calid, String id, JsonObject ev) {
        if (ev == null) {
            if (str(j, "start").isEmpty()) return err("ERR1011", "no such event");
            ev = new JsonObject();
            ev.addProperty("id", id.isEmpty() ? "ev" + s.nextId++ : id);
            ev.addProperty("calid", calid);
            ev.addProperty("summary", str(j, "summary"));
            ev.addProperty("start", str(j, "start"));
            ev.addProperty("tzid", str(j, "tzid"));
            Matcher org = Pattern.compile("(?m)^ORGANIZER[^:]*:(?:mailto:)?(.+)$").matcher(str(j, "ics"));
            if (org.find()) {
                JsonObject o = new JsonObject();
                o.addProperty("email", org.group(1).trim());
                ev.add("organizer", o);
            }
            a.events.put(str(ev, "id"), ev);
        }
        String status = str(j, "reply").equals("accept") ? "ACCEPTED" : str(j, "reply").equals("tentative") ? "TENTATIVE" : "DECLINED";
        JsonArray att = arr(ev, "attendees");
        JsonObject me = null;
        for (JsonElement e : att) if (a.isMine(str(e.getAsJsonObject(), "email"))) me = e.getAsJsonObject();
        if (me == null) {
            me = new JsonObject();
            me.addProperty("email", a.email);
            me.addProperty("CN", a.name);
            me.addProperty("ROLE", "REQ-PARTICIPANT");
            me.addProperty("CUTYPE", "INDIVIDUAL");
            att.add(me);
        }
        me.addProperty("status", status);
        ev.add("attendees", att);
        ev.addProperty("last-modified", Calendars.utc(System.currentTimeMillis()));
        JsonObject o = ok();
        o.addProperty("id", str(ev, "id"));
        return o;
    }

    JsonObject deleteComponent(Store.Account a, JsonObject j) {
        JsonObject ev = a.events.get(str(j, "id"));
        if (ev == null || !str(ev, "calid").equals(str(j, "calid"))) return err("ERR1011", "no such event");
        String rid = str(j, "rid");
        if (rid.isEmpty()) a.events.remove(str(j, "id"));
        else {
            JsonArray ex = arr(ev, "exdates");
            ex.add(new JsonPrimitive(Calendars.utc(Calendars.parse(rid, str(ev, "tzid")))));
            ev.add("exdates", ex);
        }
        return ok();
    }

    // ---- helpers ----

    static Set<String> strings(JsonArray a) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement e : a) if (e.isJsonPrimitive()) out.add(e.getAsString());
        return out;
    }

    static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8); }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
