// Part of the stand-in for the app's backend (stubs/backend), for running and testing the app on this
// machine: the catalog, the state kept from the requests, and every endpoint computed from them.
// JSON keys are the field names of the app's models (flipboard.model: FeedItem2, UserState, UserInfo,
// AccountInfo, SectionResponse, ContentItem, CategoryItem, SearchItem, FeedSection, CategoryGroup).
package stubs.backend;

import java.awt.Color;
import java.awt.Graphics;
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
    static final String COVER = "auth/flipboard/coverstories", OWN = "flipboard";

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
        /** linked service accounts (AccountInfo) by service id */
        final Map<String, Map> linked = new LinkedHashMap<>();
        final Set<String> read = new HashSet<>(), following = new HashSet<>(), flagged = new HashSet<>();
        /** saved item id -> service it was saved with */
        final Map<String, String> saved = new LinkedHashMap<>();
        /** the user's own posts on the social service (shares) */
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
        int si = 0;
        for (Map s : (List<Map>) catalog.get("sections")) {
            Sec sec = new Sec();
            sec.id = (String) s.get("id");
            sec.title = (String) s.get("title");
            sec.description = (String) s.get("description");
            sec.service = (String) s.get("service");
            for (List<String> row : (List<List<String>>) s.get("items")) {
                int n = sec.items.size() + 1;
                sec.items.add(newItem(sec.id + "-" + n, sec, row.get(0), row.get(1), row.get(2), started / 1000 - n * 3600 - si * 600));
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
        it.type = OWN.equals(sec.service) ? "post" : "status";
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

    /** The caller from the "userid" parameter; "0" or an unknown id gets a new anonymous user. */
    User user(Request q) {
        User u = users.get(q.getInt("userid", 0));
        return u != null ? u : newUser(q.getInt("userid", 0));
    }

    /** Country of the caller's address (X-Forwarded-For, which the app's location override sets). */
    String countryCode(Request q) {
        for (Map.Entry<String, String> e : ((Map<String, String>) catalog.get("geo")).entrySet()) {
            if (q.forwardedFor != null && q.forwardedFor.trim().startsWith(e.getKey())) return e.getValue();
        }
        return (String) catalog.get("country");
    }

    static Map map(Object... kv) {
        Map m = new LinkedHashMap();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static Reply one(Object o) {
        return new Reply(Json.write(o));
    }

    /** A result object: success plus the fields the caller reads. */
    static Reply ok(Object... kv) {
        Map m = map(kv);
        m.put("success", true);
        return one(m);
    }

    static Reply fail(String message) {
        return one(map("success", false, "errormessage", message));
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
        // a service's own login path (FeedSection.loginPath)
        if (path.startsWith("/v1/services/") && path.endsWith("/login")) return xauth(q, path.substring(13, path.length() - 6));
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.endsWith(".json")) return file(name, q);
        if (path.startsWith("/images/")) return image(name);
        if (path.startsWith("/uploads/")) return uploads.containsKey(name) ? uploads.get(name) : notFound(path);
        if (path.startsWith("/article/")) return article(name.replace(".html", ""));
        if (path.startsWith("/magazine/")) return magazine(BackendServer.decode(name.replace(".html", "")));
        if (path.startsWith("/s/") && shortUrls.containsKey(name)) {
            Reply r = new Reply(302, "text/plain", new byte[0]);
            r.headers.put("Location", shortUrls.get(name));
            return r;
        }
        if (path.equals("/help")) return html("Help", "<p>Sign in with your email and password, or create an account with them.</p>");
        return fetch(q, BackendServer.decode(path.substring(1)));
    }

    // ---- the app's own accounts

    User byName(String name) {
        for (User u : users.values()) if (name != null && (name.equalsIgnoreCase(u.username) || name.equalsIgnoreCase(u.email))) return u;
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
        if ("true".equals(q.get("forgetCurrentAccount")) && current.username == null) users.remove(current.id);
        return accountReply(u);
    }

    /** The reply of create and login: a result object with "userid" and the UserInfo fields. */
    Reply accountReply(User u) {
        Map m = userInfoMap(u);
        m.put("success", true);
        m.put("userid", u.id);
        return one(m);
    }

    Map userInfoMap(User u) {
        return map("id", u.id, "userId", u.id, "service", OWN, "username", u.username, "realName", u.realName,
                "email", u.email, "image", u.image, "myServices", new ArrayList(u.linked.values()));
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
        if (q.get("realName") != null && q.get("realName").trim().isEmpty()) return fail("The name can't be empty");
        if (q.get("realName") != null) u.realName = q.get("realName").trim();
        if (q.get("image") != null) u.image = q.get("image");
        return accountReply(u);
    }

    /** Keeps the posted image and answers with its URL ("result"), where GET serves it back. */
    Reply upload(Request q, boolean avatar) {
        if (q.body.length == 0) return fail("No image received");
        String type = q.contentType == null ? "application/octet-stream" : q.contentType;
        String name = "u" + (nextId++) + (type.contains("png") ? ".png" : type.contains("jp") ? ".jpg" : ".bin");
        uploads.put(name, new Reply(200, type, q.body));
        String url = base + "/uploads/" + name;
        if (avatar) user(q).image = url;
        return ok("result", url, "width", q.getInt("width", 0), "height", q.getInt("height", 0));
    }

    // ---- linked service accounts (xAuth: username and password of the service's own accounts)

    Reply xauth(Request q, String service) {
        Map s = services.get(service);
        if (s == null || OWN.equals(service)) return fail("Unknown service: " + service);
        String name = q.get(s.get("usernameKey") != null ? (String) s.get("usernameKey") : "username");
        for (Map a : (List<Map>) catalog.get("serviceAccounts")) {
            if (!service.equals(a.get("service")) || !a.get("username").equals(name)) continue;
            if (!a.get("password").equals(q.get("password"))) return fail("Wrong password for " + name + " on " + s.get("name"));
            Map acc = map("service", service, "username", name, "serviceUserId", a.get("userid"),
                    "accessToken", service + "-" + a.get("userid") + "-" + (nextId++), "email", a.get("email"), "name", a.get("name"));
            user(q).linked.put(service, acc);
            Map m = new LinkedHashMap(acc);
            m.put("success", true);
            return one(m);
        }
        return fail("There is no " + s.get("name") + " account named " + name);
    }

    Reply removeService(Request q) {
        if (user(q).linked.remove(q.get("service")) == null) return fail("No " + q.get("service") + " account is linked");
        return ok("service", q.get("service"));
    }

    // ---- user state (UserState): a put must name the server's current revision

    /** The stored state: the client's own JSON (UserState.toBytes) as it was put. */
    Map state(User u) {
        Map m = new LinkedHashMap();
        try {
            if (u.stateData != null) m.putAll((Map) Json.parse(u.stateData));
        } catch (RuntimeException e) {
            m.put("data", u.stateData);
        }
        return m;
    }

    Reply stateReply(User u, boolean succeeded, String error, boolean upToDate) {
        Map m = state(u);
        if (m.get("state") instanceof Map) ((Map) m.get("state")).putAll(map("revision", u.revision, "timestamp", u.stateTime));
        m.putAll(map("succeeded", succeeded, "errorMessage", error, "revision", u.revision, "upToDate", upToDate,
                "serverState", map("revision", u.revision, "timestamp", u.stateTime), "userInfo", userInfoMap(u)));
        return one(m);
    }

    Reply getState(Request q) {
        User u = user(q);
        if (!"user".equals(q.get("type"))) return stateReply(u, false, "Unknown state type: " + q.get("type"), false);
        return stateReply(u, true, null, q.getInt("revision", 0) == u.revision);
    }

    Reply putState(Request q) {
        User u = user(q);
        if (!"user".equals(q.get("type")) || q.get("data") == null) return stateReply(u, false, "No user state sent", false);
        if (q.getInt("revision", -1) != u.revision) {
            return stateReply(u, false, "Stale revision " + q.get("revision") + ": the server has revision " + u.revision, false);
        }
        u.stateData = q.get("data");
        u.revision++;
        u.stateTime = System.currentTimeMillis() / 1000;
        return stateReply(u, true, null, true);
    }

    // ---- actions on items

    /** Null when the user may act on the service; else why not (the app's own one needs a signed-in account). */
    String needsLogin(User u, String service) {
        Map s = services.get(service);
        if (s == null) return "Unknown service: " + service;
        return (OWN.equals(service) ? u.username == null : !u.linked.containsKey(service)) ? "Please sign in to " + s.get("name") + " first" : null;
    }

    Reply noItem(Request q) {
        return fail("No such item: " + q.get("oid"));
    }

    Reply flag(Request q) {
        Item it = items.get(q.get("oid"));
        if (it == null) return noItem(q);
        user(q).flagged.add(it.id);
        return ok("oid", it.id, "type", q.get("type"));
    }

    Reply follow(Request q) {
        User u = user(q);
        String name = q.get("username");
        if (items.values().stream().noneMatch(it -> it.authorUsername.equals(name))) return fail("There is no user named " + name);
        String err = needsLogin(u, q.get("service"));
        if (err != null) return fail(err);
        u.following.add(name);
        return ok("username", name, "following", u.following.size());
    }

    Reply like(Request q, boolean like) {
        Item it = items.get(q.get("oid"));
        if (it == null) return noItem(q);
        if (like) it.likedBy.add(user(q).id); else it.likedBy.remove(user(q).id);
        return ok("oid", it.id, "likeCount", it.likedBy.size());
    }

    Reply markRead(Request q, boolean read) {
        User u = user(q);
        int n = 0;
        for (String oid : q.all("oid")) {
            if (!items.containsKey(oid)) return fail("No such item: " + oid);
            if (read ? u.read.add(oid) : u.read.remove(oid)) n++;
        }
        return ok("changed", n);
    }

    /** The reply is kept with the item: the item's "replies" in feeds, and on its article page. */
    Reply reply(Request q) {
        Item it = items.get(q.get("oid"));
        if (it == null) return noItem(q);
        String text = q.get("text");
        if (text == null || text.trim().isEmpty()) return fail("The reply is empty");
        if (text.length() > 140 && !OWN.equals(it.service)) return fail("The reply is longer than 140 characters");
        User u = user(q);
        String err = needsLogin(u, it.service);
        if (err != null) return fail(err);
        Map acc = u.linked.get(it.service);
        it.replies.add(map("type", "status", "id", it.id + "-r" + (it.replies.size() + 1), "service", it.service,
                "author", acc != null ? acc.get("name") : u.realName, "authorUsername", acc != null ? acc.get("username") : u.username,
                "text", text, "timestamp", System.currentTimeMillis() / 1000));
        return ok("oid", it.id, "replyCount", it.replies.size());
    }

    Reply save(Request q) {
        User u = user(q);
        String err = needsLogin(u, q.get("service"));
        if (err != null) return fail(err);
        Item it = items.get(q.get("oid"));
        if (it == null) return noItem(q);
        u.saved.put(it.id, q.get("service"));
        return ok("oid", it.id, "url", q.get("url"), "savedCount", u.saved.size());
    }

    /** Sharing on the social service posts the link on the user's timeline there. */
    Reply share(Request q) {
        Item it = items.get(q.get("oid"));
        if (it == null) return noItem(q);
        User u = user(q);
        String service = q.get("service") != null ? q.get("service") : it.service;
        String err = needsLogin(u, service);
        if (err != null) return fail(err);
        it.shares++;
        if (!OWN.equals(service) && sections.containsKey(service)) {
            u.timeline.add(0, newItem("status-" + (nextId++), sections.get(service), null,
                    "Shared: " + (it.title != null ? it.title : it.text) + " " + url(it), (String) u.linked.get(service).get("name"), System.currentTimeMillis() / 1000));
        }
        return ok("oid", it.id, "service", service, "shareCount", it.shares);
    }

    Reply shorten(Request q) {
        String url = q.get("url");
        if (url == null || !url.matches("https?://.+")) return fail("Not a web address: " + url);
        String code = null;
        for (Map.Entry<String, String> e : shortUrls.entrySet()) if (e.getValue().equals(url)) code = e.getKey();
        if (code == null) shortUrls.put(code = Integer.toString(shortUrls.size() + 1, 36), url);
        return ok("result", base + "/s/" + code);
    }

    /** The page of the section an article (or its image) comes from. */
    Reply sourceMagazine(Request q) {
        for (Item it : items.values()) {
            if (url(it).equals(q.get("url")) || (base + "/images/" + it.id + ".png").equals(q.get("url"))) {
                return ok("result", base + "/magazine/" + BackendServer.encode(it.sectionId) + ".html");
            }
        }
        return fail("No source magazine for " + q.get("url"));
    }

    // ---- feeds: /v1/users/updateFeed

    String url(Item it) {
        return base + "/article/" + it.id + ".html";
    }

    /** A section's items as one user sees them; relogin names the service to sign in to first. */
    static final class Feed {
        String remoteId, service = OWN, relogin;
        List<Item> items = new ArrayList<>();
    }

    /** Section ids: catalog sections, cover stories, unread/<id>, author/<name>, search/<q>, a service's id. Null if unknown. */
    Feed feed(String id, User u) {
        if (id.startsWith("unread/")) {
            Feed f = feed(id.substring(7), u);
            if (f != null) f.items.removeIf(it -> u.read.contains(it.id));
            return f;
        }
        Feed f = new Feed();
        f.remoteId = id;
        Sec sec = sections.get(id);
        Map service = services.get(id);
        if (service != null && !OWN.equals(id)) {
            f.service = id;
            if (!u.linked.containsKey(id)) {
                f.relogin = id;
            } else if (Boolean.TRUE.equals(service.get("readLater"))) {
                for (String oid : u.saved.keySet()) f.items.add(0, items.get(oid));
            } else {
                f.items.addAll(sec != null ? sec.items : List.of());
                for (Item it : items.values()) if (u.following.contains(it.authorUsername) && !f.items.contains(it)) f.items.add(it);
                f.items.sort(Comparator.comparingLong(it -> -it.created));
                f.items.addAll(0, u.timeline);
            }
        } else if (sec != null) {
            f.items.addAll(sec.items);
        } else if (id.equals(COVER)) {
            // the first five of each section, the most talked-about first
            for (Sec s : sections.values()) if (OWN.equals(s.service)) f.items.addAll(s.items.subList(0, Math.min(5, s.items.size())));
            f.items.sort(Comparator.comparingInt((Item it) -> -(2 * it.likedBy.size() + it.replies.size() + it.shares)).thenComparingLong(it -> -it.created));
        } else if (id.startsWith("author/") || id.startsWith("search/")) {
            String key = id.substring(7).toLowerCase(Locale.US);
            for (Item it : items.values()) if (id.startsWith("author/") ? it.authorUsername.equals(key) : matches(it, key)) f.items.add(it);
            if (f.items.isEmpty()) return null;
        } else {
            return null;
        }
        f.items.removeIf(it -> u.flagged.contains(it.id));
        return f;
    }

    static boolean matches(Item it, String q) {
        return (it.title + " " + it.text).toLowerCase(Locale.US).contains(q);
    }

    /** A FeedItem2 of the user's view of the item; sortKey changes whenever any of it changes. */
    Map itemMap(Item it, User u, String sectionId) {
        Sec home = sections.get(it.sectionId);
        Map m = map("type", it.type, "id", it.id, "sectionId", sectionId, "service", it.service, "title", it.title,
                "statusText", "status".equals(it.type) ? (it.title != null ? it.title : it.text) : null, "text", it.text, "author", it.author,
                "authorUsername", it.authorUsername, "authorUserId", it.authorUserId,
                "authorImage", base + "/images/author-" + it.authorUsername + ".png", "sourceName", home.title,
                "sourceUrl", url(it), "url", url(it), "link", url(it), "image", base + "/images/" + it.id + ".png", "imageWidth", IMAGE_WIDTH, "imageHeight", IMAGE_HEIGHT, "timestamp", it.created,
                "markable", true, "sharable", true, "read", u.read.contains(it.id), "saved", u.saved.containsKey(it.id),
                "replies", new ArrayList(it.replies));
        m.put("sortKey", Json.write(m).hashCode() & 0x7fffffff);
        return m;
    }

    /**
     * One line per value: userMetadata (a new user's id, the state revision), then per section its
     * begin meta, up to limit items after max_oid (an item the client holds unchanged, sent as
     * item=id+sortKey, comes back as an abbreviation without type) and the completion meta with eof.
     */
    Reply updateFeed(Request q) {
        boolean assigned = !users.containsKey(q.getInt("userid", 0));
        User u = user(q);
        int limit = Math.max(1, q.getInt("limit", 20));
        Set<String> held = new HashSet<>(q.all("item"));
        StringBuilder out = new StringBuilder();
        line(out, map("type", "userMetadata", "userMeta", map("userId", assigned ? u.id : 0, "revision", u.revision,
                "statusMsg", u.username != null ? "signed in as " + u.username : "anonymous", "serviceId", map("value", String.valueOf(u.revision)))));
        for (String id : q.get("sections") == null ? new String[0] : q.get("sections").split(",")) {
            if (id.isEmpty()) continue;
            Feed f = feed(id, u);
            if (f == null) {
                f = new Feed();
                f.remoteId = id;
            }
            line(out, map("type", "metadata", "sectionId", id, "complete", false, "sectionInfo",
                    map("remoteId", f.remoteId, "unreadRemoteId", "unread/" + f.remoteId, "pageType", false, "service", f.service)));
            int start = 0;
            for (int i = 0; i < f.items.size(); i++) if (f.items.get(i).id.equals(q.get("max_oid"))) start = i + 1;
            int stop = Math.min(f.items.size(), start + limit);
            for (Item it : f.items.subList(start, stop)) {
                Map m = itemMap(it, u, id);
                line(out, held.contains(it.id + m.get("sortKey")) ? map("id", it.id, "sectionId", id) : m);
            }
            Map end = map("type", "metadata", "sectionId", id, "complete", true, "eof", stop >= f.items.size());
            if (f.relogin != null) end.putAll(map("action", "relogin", "service", f.relogin));
            line(out, end);
        }
        return new Reply(out.toString());
    }

    static void line(StringBuilder out, Object o) {
        out.append(Json.write(o)).append('\n');
    }

    /** SearchItems, one per line: matching sections, authors, and the articles as a search/<q> section. */
    Reply search(Request q) {
        String query = q.get("q") == null ? "" : q.get("q").trim().toLowerCase(Locale.US);
        StringBuilder out = new StringBuilder();
        if (query.isEmpty()) return new Reply("");
        searches.merge(query, 1, Integer::sum);
        for (Sec s : sections.values()) {
            if (OWN.equals(s.service) && (s.title + " " + s.description).toLowerCase(Locale.US).contains(query)) {
                line(out, searchItem(s.id, s.title, s.description, "section", "Sections", s.items.size()));
            }
        }
        Map<String, List<Item>> authors = new TreeMap<>();
        int hits = 0;
        for (Item it : items.values()) {
            if (it.author.toLowerCase(Locale.US).contains(query)) authors.computeIfAbsent(it.authorUsername, k -> new ArrayList<>()).add(it);
            if (matches(it, query)) hits++;
        }
        for (List<Item> a : authors.values()) {
            line(out, searchItem("author/" + a.get(0).authorUsername, a.get(0).author, a.size() + " articles", "author", "Authors", a.size()));
        }
        if (hits > 0) line(out, searchItem("search/" + query, "\u201c" + query + "\u201d", hits + " articles", "search", "Articles", hits));
        return new Reply(out.toString());
    }

    Map searchItem(String sectionId, String title, String text, String category, String categoryTitle, int weight) {
        return map("sectionId", sectionId, "title", title, "text", text, "service", OWN, "imageUrl", imageUrl(sectionId),
                "category", category, "categoryList", categoryTitle.toLowerCase(Locale.US), "categoryTitle", categoryTitle, "weight", weight);
    }

    String imageUrl(String key) {
        return base + "/images/" + BackendServer.encode(key) + ".png";
    }

    // ---- content drawer pages: GET /content/<service>[?pageKey=<folder>[:<offset>]] (FeedSection.sourceInfo)

    Reply fetch(Request q, String key) {
        User u = user(q);
        String service = key.startsWith("content/") ? key.substring(8) : null;
        Map s = services.get(service);
        if (s == null) return notFound(key);
        String pageKey = q.get("pageKey") == null ? "" : q.get("pageKey");
        String folder = pageKey.replaceAll(":\\d+$", "");
        int offset = pageKey.matches(".*:\\d+") ? Integer.parseInt(pageKey.substring(pageKey.lastIndexOf(':') + 1)) : 0;
        List<Map> rows = new ArrayList<>();
        if (folder.equals("authors") || folder.equals("following")) {
            Map<String, Item> first = new TreeMap<>();
            for (Item i : items.values()) {
                if (folder.equals("authors") ? OWN.equals(i.service) : u.following.contains(i.authorUsername)) first.putIfAbsent(i.authorUsername, i);
            }
            for (Item i : first.values()) rows.add(feedRow("author/" + i.authorUsername, i.author, "Articles by " + i.author, service));
        } else if (!folder.isEmpty()) {
            return notFound(key + " " + pageKey);
        } else if (OWN.equals(service)) {
            rows.add(feedRow(COVER, "Cover Stories", "The most talked-about articles", service));
            for (Sec sec : sections.values()) if (OWN.equals(sec.service)) rows.add(feedRow(sec.id, sec.title, sec.description, service));
            rows.add(map("type", "folder", "service", service, "title", "Authors", "text", "Everyone who writes here", "pageKey", "authors"));
        } else {
            rows.add(feedRow(service, (String) s.get("name"), "Everything from " + s.get("name"), service));
            if (!Boolean.TRUE.equals(s.get("readLater"))) rows.add(map("type", "folder", "service", service, "title", "Following", "text", "People you follow", "pageKey", "following"));
        }
        int end = Math.min(offset + BackendServer.PAGE, rows.size());
        return one(map("title", folder.isEmpty() ? s.get("name") : folder, "items", rows.subList(Math.min(offset, end), end),
                "pageKey", end < rows.size() ? folder + ":" + end : null));
    }

    /** A ContentItem that opens a section. */
    Map feedRow(String sectionId, String title, String text, String service) {
        return map("type", "feed", "sectionId", sectionId, "title", title, "text", text, "service", service, "imageUrl", imageUrl(sectionId), "pageType", false);
    }

    // ---- the files the app downloads (/<name>, If-Modified-Since): config, services, guide, popular searches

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
        if (known == null || known[0] != text.hashCode()) files.put(name, known = new long[] {text.hashCode(), System.currentTimeMillis() / 1000 * 1000});
        long since = q.ifModifiedSince == null ? -1 : BackendServer.parseHttpDate(q.ifModifiedSince);
        Reply r = since >= known[1] ? new Reply(304, "application/json", new byte[0]) : new Reply(text);
        r.headers.put("Last-Modified", BackendServer.httpDate(known[1]));
        return r;
    }

    /** config.json: Settings (helpUrl, lockTimeout), overrides per idiom and variant, and the first run's CategoryGroup. */
    Map config() {
        List<Map> categories = new ArrayList<>(), extra = new ArrayList<>();
        for (Map c : (List<Map>) catalog.get("categories")) categories.add(category(c));
        for (Map c : (List<Map>) catalog.get("extraSections")) extra.add(category(c));
        return map("helpUrl", base + "/help", "lockTimeout", 30 * 60 * 1000, "sectionCount", sections.size(),
                "firstRun", map("categories", categories, "extraSections", extra),
                "idioms", map("aphone", map("lockTimeout", 15 * 60 * 1000)), "variants", map("china", map("helpUrl", base + "/help?country=cn")));
    }

    Map category(Map c) {
        Map m = new LinkedHashMap(c);
        m.put("icon", imageUrl((String) c.get("id")));
        return m;
    }

    /** services.json: a FeedSection per service; the menu lists them all. */
    List<Map> serviceList() {
        List<Map> list = new ArrayList<>();
        for (Map s : services.values()) {
            String id = (String) s.get("id");
            list.add(map("id", id, "service", id, "serviceId", id, "key", id, "title", s.get("name"), "name", s.get("name"),
                    "displayName", s.get("name"), "label", s.get("label"), "description", s.get("description"),
                    "option1", s.get("option1"), "option2", s.get("option2"), "imageUrl", imageUrl("service-" + id),
                    "sourceInfo", "content/" + id, "usernameKey", s.get("usernameKey"), "loginPath", s.get("loginPath"),
                    "loginService", id, "followable", Boolean.TRUE.equals(s.get("followable")), "readLater", Boolean.TRUE.equals(s.get("readLater"))));
        }
        return list;
    }

    /** sections.json: CategoryItems whose children are ContentItems; "featured" holds the busiest sections. */
    Map guide() {
        List<Sec> own = new ArrayList<>();
        for (Sec s : sections.values()) if (OWN.equals(s.service)) own.add(s);
        List<Sec> busy = new ArrayList<>(own);
        busy.sort(Comparator.comparingInt(s -> -s.items.stream().mapToInt(it -> it.likedBy.size() + it.replies.size() + it.shares).sum()));
        List<Map> featured = new ArrayList<>(), cats = new ArrayList<>();
        featured.add(feedRow(COVER, "Cover Stories", "The most talked-about articles", OWN));
        for (Sec s : busy.subList(0, Math.min(2, busy.size()))) featured.add(feedRow(s.id, s.title, s.description, OWN));
        cats.add(map("id", "featured", "categoryId", "featured", "title", "Featured", "description", "The busiest sections", "children", featured));
        for (Sec s : own) {
            List<Map> rows = new ArrayList<>();
            rows.add(feedRow(s.id, s.title, s.description, OWN));
            Set<String> seen = new HashSet<>();
            for (Item it : s.items) if (seen.add(it.authorUsername)) rows.add(feedRow("author/" + it.authorUsername, it.author, "Articles by " + it.author, OWN));
            cats.add(map("id", s.id, "categoryId", s.id, "title", s.title, "description", s.description, "children", rows));
        }
        return map("meta", map("version", started / 1000, "sectionCount", cats.size()), "items", cats);
    }

    /** popularSearches.json: the most asked searches. */
    Map popularSearches() {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(searches.entrySet());
        list.sort((a, b) -> b.getValue() - a.getValue());
        List<Map> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : list.subList(0, Math.min(10, list.size()))) {
            out.add(map("query", e.getKey(), "count", e.getValue()));
        }
        return map("searches", out);
    }

    // ---- pictures and pages for the app's image loader and web views

    /** The size of every picture (the items give it as imageWidth and imageHeight). */
    static final int IMAGE_WIDTH = 480, IMAGE_HEIGHT = 320;

    /** A plain picture in one colour per name. */
    Reply image(String name) throws IOException {
        BufferedImage img = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.5f, 0.8f));
        g.fillRect(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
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
        for (Map r : it.replies) b.append("<p><b>").append(esc((String) r.get("author"))).append(":</b> ").append(esc((String) r.get("text"))).append("</p>");
        return html(it.title != null ? it.title : it.author, b.toString());
    }

    Reply magazine(String sectionId) {
        Sec s = sections.get(sectionId);
        if (s == null) return notFound(sectionId);
        StringBuilder b = new StringBuilder("<p>" + esc(s.description) + "</p><ul>");
        for (Item it : s.items) b.append("<li><a href=\"").append(url(it)).append("\">").append(esc(it.title != null ? it.title : it.text)).append("</a></li>");
        return html(s.title, b.append("</ul>").toString());
    }
}
