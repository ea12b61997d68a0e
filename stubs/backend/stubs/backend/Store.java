// Part of the stand-in for the app's backend (stubs/backend), for running and testing the app on this
// machine: the catalog and the state kept from the requests, and every endpoint computed from them.
package stubs.backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.imageio.ImageIO;

import stubs.backend.BackendServer.Reply;
import stubs.backend.BackendServer.Request;

final class Store {
    static final String COVER = "auth/flipboard/coverstories";

    final String base;
    final Map catalog;
    final long started = System.currentTimeMillis();
    final Map<String, Sec> sections = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Map> services = new LinkedHashMap<>();
    final Map<Integer, User> users = new HashMap<>();
    final Map<String, Reply> uploads = new HashMap<>();
    final Map<String, String> shortUrls = new LinkedHashMap<>();
    final Map<String, Integer> searches = new LinkedHashMap<>();
    final Map<String, long[]> files = new HashMap<>();
    int nextUser = 1001, nextId = 1;

    static final class Sec {
        String id, title, description, service;
        final List<Item> items = new ArrayList<>();
    }

    static final class Item {
        String id, type, sectionId, title, text, author, authorUsername, authorUserId, service;
        long created;
        final List<Map> replies = new ArrayList<>();
        final Set<Integer> likedBy = new HashSet<>();
        int shares;
    }

    static final class User {
        final int id;
        String username, password, email, realName, image;
        final Map<String, Map> linked = new LinkedHashMap<>();
        final Set<String> read = new HashSet<>(), following = new HashSet<>(), flagged = new HashSet<>();
        final Map<String, String> saved = new LinkedHashMap<>();
        final List<Item> timeline = new ArrayList<>();
        int revision;
        long stateTime;
        String stateData;

        User(int id) {
            this.id = id;
        }
    }

    Store(String base, Map catalog) {
        this.base = base;
        this.catalog = catalog;
        long now = started / 1000;
        int si = 0;
        for (Map s : (List<Map>) catalog.get("sections")) {
            Sec sec = new Sec();
            sec.id = (String) s.get("id");
            sec.title = (String) s.get("title");
            sec.description = (String) s.get("description");
            sec.service = (String) s.get("service");
            int n = 0;
            for (List<String> row : (List<List<String>>) s.get("items")) {
                Item it = newItem(sec.id + "-" + (++n), sec, row.get(0), row.get(1), row.get(2), now - n * 3600 - si * 600);
                sec.items.add(it);
            }
            sections.put(sec.id, sec);
            si++;
        }
        for (Map s : (List<Map>) catalog.get("services")) services.put((String) s.get("id"), s);
        for (Map a : (List<Map>) catalog.get("accounts")) {
            User u = newUser(0);
            u.username = (String) a.get("username");
            u.password = (String) a.get("password");
            u.email = (String) a.get("email");
            u.realName = (String) a.get("realName");
        }
        for (Object q : (List) catalog.get("popularSearches")) searches.put((String) q, 1);
    }

    Item newItem(String id, Sec sec, String title, String text, String author, long created) {
        Item it = new Item();
        it.id = id;
        it.sectionId = sec.id;
        it.service = sec.service;
        it.type = "twitter".equals(sec.service) ? "status" : "post";
        it.title = title;
        it.text = text;
        it.author = author;
        it.authorUsername = author.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        it.authorUserId = String.valueOf(5000 + Math.floorMod(it.authorUsername.hashCode(), 4000));
        it.created = created;
        items.put(id, it);
        return it;
    }

    User newUser(int id) {
        User u = new User(id > 0 ? id : nextUser++);
        nextUser = Math.max(nextUser, u.id + 1);
        users.put(u.id, u);
        return u;
    }

    /** The caller's user from the "userid" parameter; an unknown id gets a fresh anonymous user. */
    User user(Request q) {
        String id = q.get("userid") != null ? q.get("userid") : q.get("uid");
        int n;
        try {
            n = Integer.parseInt(id);
        } catch (RuntimeException e) {
            n = 0;
        }
        User u = users.get(n);
        return u != null ? u : newUser(n);
    }

    String countryCode(Request q) {
        String ip = q.get("ip") != null ? q.get("ip") : q.forwardedFor;
        Map<String, String> geo = (Map) catalog.get("geo");
        if (ip != null) {
            for (Map.Entry<String, String> e : geo.entrySet()) if (ip.trim().startsWith(e.getKey())) return e.getValue();
        }
        return (String) catalog.get("country");
    }

    // ---- replies

    static Reply one(Object o) {
        return new Reply(Json.write(o));
    }

    static Reply ok(Object... kv) {
        Map m = new LinkedHashMap();
        m.put("success", true);
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return one(m);
    }

    static Reply fail(String message) {
        Map m = new LinkedHashMap();
        m.put("success", false);
        m.put("errormessage", message);
        return one(m);
    }

    static Reply notFound(String what) {
        return new Reply(404, "text/plain; charset=utf-8", ("not found: " + what).getBytes(StandardCharsets.UTF_8));
    }

    Reply serve(Request q) throws IOException {
        String path = q.path;
        switch (path) {
            case "/v1/users/updateFeed": return updateFeed(q);
            case "/v1/flipboard/create": return create(q);
            case "/v1/flipboard/login": return login(q);
            case "/v1/flipboard/userInfo": return userInfo(q);
            case "/v1/flipboard/updateAccountProfile": return updateProfile(q);
            case "/v1/flipboard/uploadImage": return upload(q, "Avatar".equals(q.get("type")));
            case "/v1/social/imageURL": return upload(q, false);
            case "/v1/flipboard/removeService": return removeService(q);
            case "/v1/users/xauthLogin": return xauth(q, q.get("loginService"));
            case "/v1/social/getState": return getState(q);
            case "/v1/social/putState": return putState(q);
            case "/v1/social/flagItem": return flag(q);
            case "/v1/social/follow": return follow(q);
            case "/v1/social/like": return like(q, true);
            case "/v1/social/unlike": return like(q, false);
            case "/v1/social/read": return markRead(q, true);
            case "/v1/social/unread": return markRead(q, false);
            case "/v1/social/reply": return reply(q);
            case "/v1/social/save": return save(q);
            case "/v1/social/share": return share(q);
            case "/v1/social/sectionSearch": return search(q);
            case "/v1/social/shortenURL": return shorten(q);
            case "/v1/users/sourceMagazineURL": return sourceMagazine(q);
            default:
        }
        if (path.startsWith("/v1/services/") && path.endsWith("/login")) {
            return xauth(q, path.substring(13, path.length() - 6));
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.endsWith(".json")) return file(name, q);
        if (path.startsWith("/images/")) return image(name);
        if (path.startsWith("/uploads/")) return uploads.containsKey(name) ? uploads.get(name) : notFound(path);
        if (path.startsWith("/article/")) return article(name.replace(".html", ""));
        if (path.startsWith("/magazine/")) return magazine(BackendServer.decode(name.replace(".html", "")));
        if (path.startsWith("/s/")) {
            String url = shortUrls.get(name);
            if (url == null) return notFound(path);
            Reply r = new Reply(302, "text/plain", new byte[0]);
            r.headers.put("Location", url);
            return r;
        }
        if (path.equals("/help")) return html("Help", "<p>Sign in with your username and password, or create an account.</p>");
        return fetch(q, BackendServer.decode(path.substring(1)));
    }

    // ---- accounts

    User byName(String name) {
        for (User u : users.values()) {
            if (name != null && (name.equalsIgnoreCase(u.username) || name.equalsIgnoreCase(u.email))) return u;
        }
        return null;
    }

    Reply create(Request q) {
        String username = q.get("username"), password = q.get("password"), email = q.get("email");
        if (username == null || username.trim().isEmpty()) return fail("Please choose a username");
        if (password == null || password.length() < 6) return fail("The password must have at least 6 characters");
        if (email == null || email.indexOf('@') < 1) return fail("Please enter a valid email address");
        if (byName(username) != null || byName(email) != null) return fail("The username or email " + username + " is already taken");
        User u = user(q);
        if (u.username != null) u = newUser(0);
        u.username = username.trim();
        u.password = password;
        u.email = email;
        u.realName = q.get("realName") != null ? q.get("realName") : u.username;
        u.image = q.get("image");
        return accountReply(u);
    }

    Reply login(Request q) {
        User u = byName(q.get("username"));
        if (u == null || u.password == null) return fail("There is no account named " + q.get("username"));
        if (!u.password.equals(q.get("password"))) return fail("Wrong password for " + q.get("username"));
        User current = user(q);
        if ("true".equals(q.get("forgetCurrentAccount")) && current != u && current.username == null) users.remove(current.id);
        return accountReply(u);
    }

    Reply accountReply(User u) {
        Map m = userInfoMap(u);
        m.put("success", true);
        m.put("userid", u.id);
        m.put("email", u.email);
        return one(m);
    }

    /** A UserInfo: the user and the service accounts linked to it (AccountInfo). */
    Map userInfoMap(User u) {
        return map("id", u.id, "userId", u.id, "service", "flipboard", "username", u.username, "name", u.realName,
                "image", u.image, "accounts", new ArrayList(u.linked.values()));
    }

    Reply userInfo(Request q) {
        User u = user(q);
        Map m = userInfoMap(u);
        if (q.all("states").contains("user")) m.put("state", state(u).get("state"));
        return one(m);
    }

    Reply updateProfile(Request q) {
        User u = user(q);
        if (u.username == null) return fail("Please sign in to change your profile");
        if (q.get("realName") != null) {
            if (q.get("realName").trim().isEmpty()) return fail("The name can't be empty");
            u.realName = q.get("realName").trim();
        }
        if (q.get("image") != null) u.image = q.get("image");
        return accountReply(u);
    }

    Reply upload(Request q, boolean avatar) {
        if (q.body.length == 0) return fail("No image received");
        String type = q.contentType == null ? "application/octet-stream" : q.contentType;
        String name = "u" + (nextId++) + (type.contains("png") ? ".png" : type.contains("jpeg") || type.contains("jpg") ? ".jpg" : ".bin");
        uploads.put(name, new Reply(200, type, q.body));
        String url = base + "/uploads/" + name;
        if (avatar) user(q).image = url;
        return ok("result", url, "width", q.getInt("width", 0), "height", q.getInt("height", 0));
    }

    Reply xauth(Request q, String service) {
        Map s = services.get(service);
        if (s == null || "flipboard".equals(service)) return fail("Unknown service: " + service);
        String key = s.get("usernameKey") != null ? (String) s.get("usernameKey") : "username";
        String name = q.get(key);
        for (Map a : (List<Map>) catalog.get("serviceAccounts")) {
            if (service.equals(a.get("service")) && a.get("username").equals(name)) {
                if (!a.get("password").equals(q.get("password"))) return fail("Wrong password for " + name + " on " + s.get("name"));
                Map acc = map("service", service, "username", name, "serviceUserId", a.get("userid"),
                        "accessToken", service + "-" + a.get("userid") + "-" + (nextId++), "email", a.get("email"), "name", a.get("name"));
                user(q).linked.put(service, acc);
                Map m = new LinkedHashMap(acc);
                m.put("success", true);
                return one(m);
            }
        }
        return fail("There is no " + s.get("name") + " account named " + name);
    }

    Reply removeService(Request q) {
        User u = user(q);
        if (u.linked.remove(q.get("service")) == null) return fail("No " + q.get("service") + " account is linked");
        return ok("service", q.get("service"));
    }

    // ---- user state: a put must name the server's current revision

    /** The stored state (the client's own JSON when it is an object) with the server's fields over it. */
    Map state(User u) {
        Map m = new LinkedHashMap();
        if (u.stateData != null) {
            try {
                m.putAll((Map) Json.parse(u.stateData));
            } catch (RuntimeException e) {
                m.put("data", u.stateData);
            }
        }
        return m;
    }

    Reply stateReply(User u, boolean succeeded, String error, boolean upToDate) {
        Map m = state(u);
        m.put("succeeded", succeeded);
        m.put("errorMessage", error);
        m.put("revision", u.revision);
        m.put("upToDate", upToDate);
        m.put("serverState", map("revision", u.revision, "timestamp", u.stateTime));
        m.put("userInfo", userInfoMap(u));
        return one(m);
    }

    Reply getState(Request q) {
        User u = user(q);
        if (!"user".equals(q.get("type"))) return stateReply(u, false, "Unknown state type: " + q.get("type"), false);
        return stateReply(u, true, null, q.getInt("revision", 0) == u.revision);
    }

    Reply putState(Request q) {
        User u = user(q);
        if (!"user".equals(q.get("type"))) return stateReply(u, false, "Unknown state type: " + q.get("type"), false);
        if (q.get("data") == null) return stateReply(u, false, "No state data", false);
        int revision = q.getInt("revision", -1);
        if (revision != u.revision) {
            return stateReply(u, false, "Stale revision " + revision + ": the server has revision " + u.revision, false);
        }
        u.stateData = q.get("data");
        u.revision++;
        u.stateTime = System.currentTimeMillis() / 1000;
        return stateReply(u, true, null, true);
    }

    // ---- item actions

    Item item(String oid) {
        return oid == null ? null : items.get(oid);
    }

    String needsLogin(User u, String service) {
        Map s = services.get(service);
        if (s == null) return "Unknown service: " + service;
        if ("flipboard".equals(service) ? u.username == null : !u.linked.containsKey(service)) return "Please sign in to " + s.get("name") + " first";
        return null;
    }

    Reply flag(Request q) {
        Item it = item(q.get("oid"));
        if (it == null) return fail("No such item: " + q.get("oid"));
        user(q).flagged.add(it.id);
        return ok("oid", it.id, "type", q.get("type"));
    }

    Reply follow(Request q) {
        User u = user(q);
        String name = q.get("username");
        boolean known = false;
        for (Item it : items.values()) known |= it.authorUsername.equals(name);
        if (!known) return fail("There is no user named " + name);
        String err = needsLogin(u, q.get("service"));
        if (err != null) return fail(err);
        u.following.add(name);
        return ok("username", name, "following", u.following.size());
    }

    Reply like(Request q, boolean like) {
        Item it = item(q.get("oid"));
        if (it == null) return fail("No such item: " + q.get("oid"));
        User u = user(q);
        if (like) it.likedBy.add(u.id); else it.likedBy.remove(u.id);
        return ok("oid", it.id, "likeCount", it.likedBy.size());
    }

    Reply markRead(Request q, boolean read) {
        User u = user(q);
        int n = 0;
        for (String oid : q.all("oid")) {
            if (item(oid) == null) return fail("No such item: " + oid);
            if (read ? u.read.add(oid) : u.read.remove(oid)) n++;
        }
        return ok("changed", n);
    }

    Reply reply(Request q) {
        Item it = item(q.get("oid"));
        if (it == null) return fail("No such item: " + q.get("oid"));
        String text = q.get("text");
        if (text == null || text.trim().isEmpty()) return fail("The reply is empty");
        if (text.length() > 140 && "twitter".equals(it.service)) return fail("The reply is longer than 140 characters");
        User u = user(q);
        String err = needsLogin(u, it.service);
        if (err != null) return fail(err);
        Map acc = u.linked.get(it.service);
        Map r = new LinkedHashMap();
        r.put("type", "status");
        r.put("id", it.id + "-r" + (it.replies.size() + 1));
        r.put("service", it.service);
        r.put("author", acc != null ? acc.get("name") : u.realName);
        r.put("authorUsername", acc != null ? acc.get("username") : u.username);
        r.put("text", text);
        r.put("timestamp", System.currentTimeMillis() / 1000);
        it.replies.add(r);
        return ok("oid", it.id, "replyCount", it.replies.size());
    }

    Reply save(Request q) {
        User u = user(q);
        String err = needsLogin(u, q.get("service"));
        if (err != null) return fail(err);
        Item it = item(q.get("oid"));
        if (it == null) return fail("No such item: " + q.get("oid"));
        u.saved.put(it.id, q.get("service"));
        return ok("oid", it.id, "url", q.get("url"), "savedCount", u.saved.size());
    }

    Reply share(Request q) {
        Item it = item(q.get("oid"));
        if (it == null) return fail("No such item: " + q.get("oid"));
        User u = user(q);
        String service = q.get("service") != null ? q.get("service") : it.service;
        String err = needsLogin(u, service);
        if (err != null) return fail(err);
        it.shares++;
        if ("twitter".equals(service)) {
            Map acc = u.linked.get(service);
            Sec sec = sections.get("twitter");
            String title = it.title != null ? it.title : it.text;
            Item status = newItem("status-" + (nextId++), sec, null, "Shared: " + title + " " + url(it), (String) acc.get("name"), System.currentTimeMillis() / 1000);
            u.timeline.add(0, status);
        }
        return ok("oid", it.id, "service", service, "shareCount", it.shares);
    }

    Reply shorten(Request q) {
        String url = q.get("url");
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return fail("Not a web address: " + url);
        String code = null;
        for (Map.Entry<String, String> e : shortUrls.entrySet()) if (e.getValue().equals(url)) code = e.getKey();
        if (code == null) {
            code = Integer.toString(shortUrls.size() + 1, 36);
            shortUrls.put(code, url);
        }
        return ok("result", base + "/s/" + code);
    }

    Reply sourceMagazine(Request q) {
        String url = q.get("url");
        for (Item it : items.values()) {
            if (url(it).equals(url) || (base + "/images/" + it.id + ".png").equals(url)) {
                return ok("result", base + "/magazine/" + BackendServer.encode(it.sectionId) + ".html");
            }
        }
        return fail("No source magazine for " + url);
    }

    // ---- feeds

    String url(Item it) {
        return base + "/article/" + it.id + ".html";
    }

    /** A section's items for one user, or null for an unknown section; relogin names a service to sign in to. */
    static final class Feed {
        String remoteId, unreadRemoteId, service, title, relogin;
        List<Item> items = new ArrayList<>();
    }

    Feed feed(String id, User u) {
        Feed f = new Feed();
        f.remoteId = id;
        f.unreadRemoteId = "unread/" + id;
        f.service = "flipboard";
        Sec sec = sections.get(id);
        Map service = services.get(id);
        if (id.startsWith("unread/")) {
            f = feed(id.substring(7), u);
            if (f == null) return null;
            f.items.removeIf(it -> u.read.contains(it.id));
            return f;
        } else if (service != null && !"flipboard".equals(id)) {
            f.service = id;
            f.title = (String) service.get("name");
            if (!u.linked.containsKey(id)) {
                f.relogin = id;
            } else if (Boolean.TRUE.equals(service.get("readLater"))) {
                for (String oid : u.saved.keySet()) f.items.add(0, items.get(oid));
            } else {
                f.items.addAll(u.timeline);
                List<Item> more = new ArrayList<>(sec != null ? sec.items : new ArrayList<>());
                for (Item it : items.values()) if (u.following.contains(it.authorUsername) && !more.contains(it)) more.add(it);
                more.sort(Comparator.comparingLong((Item it) -> -it.created));
                f.items.addAll(more);
            }
        } else if (sec != null) {
            f.title = sec.title;
            f.items.addAll(sec.items);
        } else if (id.equals(COVER)) {
            f.title = "Cover Stories";
            for (Sec s : sections.values()) {
                if ("flipboard".equals(s.service)) f.items.addAll(s.items.subList(0, Math.min(5, s.items.size())));
            }
            f.items.sort(Comparator.comparingInt((Item it) -> -(2 * it.likedBy.size() + it.replies.size() + it.shares))
                    .thenComparingLong(it -> -it.created));
        } else if (id.startsWith("author/") || id.startsWith("search/")) {
            String key = id.substring(7).toLowerCase(Locale.US);
            boolean author = id.startsWith("author/");
            for (Item it : items.values()) {
                if (author ? it.authorUsername.equals(key) : matches(it, key)) f.items.add(it);
            }
            if (f.items.isEmpty()) return null;
            f.title = author ? f.items.get(0).author : "\u201c" + key + "\u201d";
        } else {
            return null;
        }
        f.items.removeIf(it -> u.flagged.contains(it.id));
        return f;
    }

    static boolean matches(Item it, String q) {
        return (it.title != null && it.title.toLowerCase(Locale.US).contains(q)) || it.text.toLowerCase(Locale.US).contains(q);
    }

    Map itemMap(Item it, User u, String sectionId) {
        Map m = new LinkedHashMap();
        m.put("type", it.type);
        m.put("id", it.id);
        m.put("sectionId", sectionId);
        m.put("service", it.service);
        if (it.title != null) m.put("title", it.title);
        m.put("text", it.text);
        m.put("author", it.author);
        m.put("authorUsername", it.authorUsername);
        m.put("authorUserId", it.authorUserId);
        m.put("authorImage", base + "/images/author-" + it.authorUsername + ".png");
        Sec home = sections.get(it.sectionId);
        m.put("sourceName", home != null ? home.title : it.sectionId);
        m.put("sourceUrl", url(it));
        m.put("url", url(it));
        m.put("image", base + "/images/" + it.id + ".png");
        m.put("imageWidth", IMAGE_WIDTH);
        m.put("imageHeight", IMAGE_HEIGHT);
        m.put("timestamp", it.created);
        m.put("markable", true);
        m.put("sharable", true);
        m.put("read", u.read.contains(it.id));
        m.put("saved", u.saved.containsKey(it.id));
        m.put("replies", new ArrayList(it.replies));
        // the version stamp: changes whenever anything the user sees of the item changes
        m.put("sortKey", Json.write(m).hashCode() & 0x7fffffff);
        return m;
    }

    Map sectionInfo(Feed f) {
        Map i = new LinkedHashMap();
        i.put("remoteId", f.remoteId);
        i.put("unreadRemoteId", f.unreadRemoteId);
        i.put("pageType", false);
        i.put("service", f.service);
        return i;
    }

    Reply updateFeed(Request q) {
        boolean assigned = users.get(q.getInt("userid", q.getInt("uid", 0))) == null;
        User u = user(q);
        int limit = Math.max(1, q.getInt("limit", 20));
        String maxOid = q.get("max_oid");
        Set<String> held = new HashSet<>(q.all("item"));
        StringBuilder out = new StringBuilder();
        Map meta = new LinkedHashMap();
        meta.put("userId", assigned ? u.id : 0);
        meta.put("revision", u.revision);
        meta.put("statusMsg", u.username != null ? "signed in as " + u.username : "anonymous");
        meta.put("serviceId", map("value", String.valueOf(u.revision)));
        line(out, map("type", "userMetadata", "userMeta", meta));
        for (String id : q.get("sections") == null ? new String[0] : q.get("sections").split(",")) {
            if (id.isEmpty()) continue;
            Feed f = feed(id, u);
            Map begin = map("type", "metadata", "sectionId", id, "complete", false);
            Map end = map("type", "metadata", "sectionId", id, "complete", true, "eof", true);
            if (f == null) {
                f = new Feed();
                f.remoteId = id;
                f.service = "flipboard";
            }
            begin.put("sectionInfo", sectionInfo(f));
            line(out, begin);
            if (f.relogin != null) {
                end.put("action", "relogin");
                end.put("service", f.relogin);
            }
            int start = 0;
            if (maxOid != null) {
                for (int i = 0; i < f.items.size(); i++) if (f.items.get(i).id.equals(maxOid)) start = i + 1;
            }
            int stop = Math.min(f.items.size(), start + limit);
            for (Item it : f.items.subList(start, stop)) {
                Map m = itemMap(it, u, id);
                line(out, held.contains(it.id + m.get("sortKey")) ? map("id", it.id, "sectionId", id) : m);
            }
            end.put("eof", stop >= f.items.size());
            line(out, end);
        }
        return new Reply(out.toString());
    }

    static void line(StringBuilder out, Object o) {
        out.append(Json.write(o)).append('\n');
    }

    static Map map(Object... kv) {
        Map m = new LinkedHashMap();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    Reply search(Request q) {
        String query = q.get("q") == null ? "" : q.get("q").trim().toLowerCase(Locale.US);
        StringBuilder out = new StringBuilder();
        if (query.isEmpty()) return new Reply("");
        searches.merge(query, 1, Integer::sum);
        for (Sec s : sections.values()) {
            if ("flipboard".equals(s.service) && (s.title + " " + s.description).toLowerCase(Locale.US).contains(query)) {
                line(out, searchItem(s.id, s.title, s.description, "section", "Sections", s.items.size()));
            }
        }
        Map<String, Integer> authors = new TreeMap<>();
        Map<String, String> names = new HashMap<>();
        int hits = 0;
        for (Item it : items.values()) {
            if (it.author.toLowerCase(Locale.US).contains(query)) authors.merge(it.authorUsername, 1, Integer::sum);
            names.put(it.authorUsername, it.author);
            if (matches(it, query)) hits++;
        }
        for (Map.Entry<String, Integer> e : authors.entrySet()) {
            line(out, searchItem("author/" + e.getKey(), names.get(e.getKey()), e.getValue() + " articles", "author", "Authors", e.getValue()));
        }
        if (hits > 0) line(out, searchItem("search/" + query, "\u201c" + query + "\u201d", hits + " articles", "search", "Articles", hits));
        return new Reply(out.toString());
    }

    Map searchItem(String sectionId, String title, String text, String category, String categoryTitle, int weight) {
        return map("sectionId", sectionId, "title", title, "text", text, "service", "flipboard",
                "imageUrl", base + "/images/" + BackendServer.encode(sectionId) + ".png", "category", category,
                "categoryList", categoryTitle.toLowerCase(Locale.US), "categoryTitle", categoryTitle, "weight", weight);
    }

    // ---- content drawer pages: GET /<key>[?pageKey=folder[:offset]]

    Reply fetch(Request q, String key) {
        User u = user(q);
        String service = key.startsWith("content/") ? key.substring(8) : key;
        if (!services.containsKey(service)) return notFound(key);
        String pageKey = q.get("pageKey");
        String folder = pageKey == null ? "" : pageKey.replaceAll(":\\d+$", "");
        int offset = pageKey != null && pageKey.matches(".*:\\d+") ? Integer.parseInt(pageKey.substring(pageKey.lastIndexOf(':') + 1)) : 0;
        List<Map> rows = new ArrayList<>();
        if (folder.equals("authors") || folder.equals("following")) {
            Map<String, Item> first = new TreeMap<>();
            for (Item i : items.values()) {
                if (folder.equals("authors") ? "flipboard".equals(i.service) : u.following.contains(i.authorUsername)) first.putIfAbsent(i.authorUsername, i);
            }
            for (Item i : first.values()) rows.add(feedRow("author/" + i.authorUsername, i.author, "Articles by " + i.author, service));
        } else if (!folder.isEmpty()) {
            return notFound(key + " " + pageKey);
        } else if (service.equals("flipboard")) {
            rows.add(feedRow(COVER, "Cover Stories", "The most talked-about articles", service));
            for (Sec s : sections.values()) if ("flipboard".equals(s.service)) rows.add(feedRow(s.id, s.title, s.description, service));
            rows.add(map("type", "folder", "service", service, "text", "Authors", "title", "Authors", "pageKey", "authors"));
        } else {
            rows.add(feedRow(service, (String) services.get(service).get("name"), "Everything from " + services.get(service).get("name"), service));
            if (!Boolean.TRUE.equals(services.get(service).get("readLater"))) {
                rows.add(map("type", "folder", "service", service, "text", "Following", "title", "Following", "pageKey", "following"));
            }
        }
        Map page = map("title", folder.isEmpty() ? services.get(service).get("name") : folder, "items",
                rows.subList(Math.min(offset, rows.size()), Math.min(offset + BackendServer.PAGE, rows.size())));
        if (offset + BackendServer.PAGE < rows.size()) page.put("nextPageKey", (folder.isEmpty() ? "" : folder) + ":" + (offset + BackendServer.PAGE));
        return one(page);
    }

    Map feedRow(String sectionId, String title, String text, String service) {
        return map("type", "feed", "sectionId", sectionId, "title", title, "text", text, "service", service,
                "imageUrl", base + "/images/" + BackendServer.encode(sectionId) + ".png", "pageType", false);
    }

    // ---- files the app downloads: config, services, guide sections, popular searches

    Reply file(String name, Request q) {
        Object doc;
        switch (name) {
            case "config.json": doc = config(); break;
            case "services.json": doc = map("services", serviceList()); break;
            case "sections.json": doc = guide(); break;
            case "popularSearches.json": doc = popularSearches(); break;
            default: return notFound(name);
        }
        String text = Json.write(doc);
        long[] known = files.get(name);
        if (known == null || known[0] != text.hashCode()) {
            known = new long[] {text.hashCode(), System.currentTimeMillis() / 1000 * 1000};
            files.put(name, known);
        }
        long since = q.ifModifiedSince == null ? -1 : BackendServer.parseHttpDate(q.ifModifiedSince);
        Reply r = since >= known[1] ? new Reply(304, "application/json", new byte[0]) : new Reply(text);
        r.headers.put("Last-Modified", BackendServer.httpDate(known[1]));
        return r;
    }

    Map config() {
        List<Map> categories = new ArrayList<>();
        for (Map c : (List<Map>) catalog.get("categories")) {
            Map m = new LinkedHashMap(c);
            m.put("icon", base + "/images/" + c.get("id") + ".png");
            categories.add(m);
        }
        List<Map> extra = new ArrayList<>();
        for (Map c : (List<Map>) catalog.get("extraSections")) {
            Map m = new LinkedHashMap(c);
            m.put("icon", base + "/images/" + c.get("id") + ".png");
            extra.add(m);
        }
        Map m = map("helpUrl", base + "/help", "lockTimeout", 30 * 60 * 1000, "sectionCount", sections.size(),
                "firstRun", map("categories", categories, "items", categories, "extraSections", extra));
        m.put("idioms", map("aphone", map("lockTimeout", 15 * 60 * 1000)));
        m.put("variants", map("china", map("helpUrl", base + "/help?country=cn")));
        return m;
    }

    List<Map> serviceList() {
        List<Map> list = new ArrayList<>();
        for (Map s : services.values()) {
            String id = (String) s.get("id");
            Map m = map("id", id, "service", id, "serviceId", id, "key", id, "title", s.get("name"), "name", s.get("name"),
                    "displayName", s.get("name"), "label", s.get("label"), "description", s.get("description"),
                    "option1", s.get("option1"), "option2", s.get("option2"), "imageUrl", base + "/images/service-" + id + ".png",
                    "sourceInfo", "content/" + id, "usernameKey", s.get("usernameKey"), "loginPath", s.get("loginPath"),
                    "loginService", id, "followable", Boolean.TRUE.equals(s.get("followable")),
                    "readLater", Boolean.TRUE.equals(s.get("readLater")));
            list.add(m);
        }
        return list;
    }

    Map guide() {
        List<Map> cats = new ArrayList<>();
        List<Map> featured = new ArrayList<>();
        featured.add(feedRow(COVER, "Cover Stories", "The most talked-about articles", "flipboard"));
        List<Sec> busy = new ArrayList<>();
        for (Sec s : sections.values()) if ("flipboard".equals(s.service)) busy.add(s);
        busy.sort(Comparator.comparingInt(s -> -activity(s)));
        for (Sec s : busy.subList(0, Math.min(2, busy.size()))) featured.add(feedRow(s.id, s.title, s.description, "flipboard"));
        cats.add(map("id", "featured", "categoryId", "featured", "title", "Featured", "description", "Picked from the busiest sections", "children", featured));
        for (Sec s : sections.values()) {
            if (!"flipboard".equals(s.service)) continue;
            List<Map> rows = new ArrayList<>();
            rows.add(feedRow(s.id, s.title, s.description, "flipboard"));
            Set<String> seen = new HashSet<>();
            for (Item it : s.items) {
                if (seen.add(it.authorUsername)) rows.add(feedRow("author/" + it.authorUsername, it.author, "Articles by " + it.author, "flipboard"));
            }
            cats.add(map("id", s.id, "categoryId", s.id, "title", s.title, "description", s.description, "children", rows));
        }
        return map("meta", map("version", started / 1000, "sectionCount", cats.size()), "items", cats);
    }

    int activity(Sec s) {
        int n = 0;
        for (Item it : s.items) n += it.likedBy.size() + it.replies.size() + it.shares;
        return n;
    }

    Map popularSearches() {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(searches.entrySet());
        list.sort((a, b) -> b.getValue() - a.getValue());
        List<Map> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : list.subList(0, Math.min(10, list.size()))) {
            out.add(searchItem("search/" + e.getKey(), e.getKey(), e.getValue() + " searches", "popular", "Popular searches", e.getValue()));
        }
        return map("items", out);
    }

    // ---- pages and pictures served to the app's web views and image loaders

    /** The size of every picture served (the items report it as imageWidth/imageHeight). */
    static final int IMAGE_WIDTH = 480, IMAGE_HEIGHT = 320;

    Reply image(String name) throws IOException {
        BufferedImage img = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.5f, 0.8f));
        g.fillRect(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    Reply article(String id) {
        Item it = items.get(id);
        if (it == null) return notFound(id);
        StringBuilder b = new StringBuilder("<p><i>" + esc(it.author) + "</i></p><img src=\"/images/" + it.id + ".png\"><p>" + esc(it.text) + "</p>");
        for (Map r : it.replies) b.append("<p><b>").append(esc((String) r.get("author"))).append("</b>: ").append(esc((String) r.get("text"))).append("</p>");
        return html(it.title != null ? it.title : it.author, b.toString());
    }

    Reply magazine(String sectionId) {
        Sec s = sections.get(sectionId);
        if (s == null) return notFound(sectionId);
        StringBuilder b = new StringBuilder("<p>" + esc(s.description) + "</p><ul>");
        for (Item it : s.items) b.append("<li><a href=\"").append(url(it)).append("\">").append(esc(it.title)).append("</a></li>");
        return html(s.title, b.append("</ul>").toString());
    }
}
