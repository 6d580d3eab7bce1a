// Stand-in for the Vallenia REST server, which can't be had here: a small in-memory HTTP server (JDK
// com.sun.net.httpserver + Gson) that answers every path of ValleniaRestInterface from its own state.
package com.vallenia.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Users sign in with the OAuth password grant and then call the api/ paths with "Bearer <token>".
 * State lives in memory and every call runs under this object's lock. Items are answered through
 * api/request: the request text names an item (or a group) followed by a command, which is
 * applied to the item's attributes; the reply carries {responseText, json} where json is the
 * item's attributes as a JSON string. The catalogues (listeners, connections, time zones) are in
 * {@link SeedData}.
 */
public final class ValleniaStandInServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger open = new AtomicInteger();
    private volatile long lastAnswer = System.nanoTime();
    private final List<Route> routes = new ArrayList<>();
    private final List<String[]> faults = new ArrayList<>();          // method, path part, status
    private final List<String[]> omissions = new ArrayList<>();       // method, path part, key
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final Map<String, Integer> authCodes = new HashMap<>();   // code -> catalogue connection id
    private long nextUserId = 1;
    private long nextId = 5001;
    private long clock;                                                // orders "recent" items

    // ---------------------------------------------------------------- state

    static final class Account {
        long id;
        String firstName, lastName, email, password, phone, timeZone = "US/Eastern";
        final List<JsonObject> listeners = new ArrayList<>();
        final Map<Long, Conn> connections = new LinkedHashMap<>();
        final Map<Long, Item> items = new LinkedHashMap<>();
        final Map<Long, Coll> groups = new LinkedHashMap<>();
        final Map<Long, Coll> favorites = new LinkedHashMap<>();
    }

    static final class Conn {
        long id, lastSynchronized;
        SeedData.Catalogue catalogue;
        String name, accountName;
        boolean enabled = true, synchronizable = true;
    }

    static final class Item {
        long id, connId, lastUsed;
        int version = 1;
        String name, image, kind, source;
        boolean enabled = true, reachable = true;
        String reply;                                                  // set: the text every command answers
        List<String> commands;
        JsonObject attrs;
        final Map<Long, JsonObject> aliases = new LinkedHashMap<>();
    }

    static final class Coll {
        long id;
        String name;
        final LinkedHashSet<Long> members = new LinkedHashSet<>();
    }

    // ---------------------------------------------------------------- life cycle

    private ValleniaStandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            open.incrementAndGet();
            try { handle(ex); } finally { lastAnswer = System.nanoTime(); open.decrementAndGet(); }
        });
        http.setExecutor(pool);
        defineRoutes();
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static ValleniaStandInServer start(int port) {
        try {
            ValleniaStandInServer server = new ValleniaStandInServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the Vallenia stand-in on port " + port, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Whether no request is open and none was answered in the last given milliseconds. */
    public boolean quietFor(long millis) {
        return open.get() == 0 && System.nanoTime() - lastAnswer >= millis * 1_000_000;
    }

    /** The next request with this method whose path holds pathPart fails with this status (status 0 drops the connection), as a faulty server would. */
    public synchronized void failNext(String method, String pathPart, int status) {
        faults.add(new String[] {method, pathPart, String.valueOf(status)});
    }

    /** The next 200 reply to this method whose path holds pathPart leaves the key out of its object(s), as a server sending less would. */
    public synchronized void omitNext(String method, String pathPart, String key) {
        omissions.add(new String[] {method, pathPart, key});
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        ValleniaStandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.addUser("Demo", "User", "demo@vallenia.example", "Passw0rd!");
        for (SeedData.Catalogue c : SeedData.CONNECTIONS) server.addConnection("demo@vallenia.example", c.id);
        System.out.println("Vallenia stand-in listening on " + server.url()
                + " (demo account: demo@vallenia.example / Passw0rd!)");
    }

    // ---------------------------------------------------------------- seeding and test helpers

    /** Adds an account (no connections, time zone US/Eastern). */
    public synchronized void addUser(String firstName, String lastName, String email, String password) {
        if (findAccount(email) != null) throw new IllegalArgumentException("Email already used: " + email);
        Account a = new Account();
        a.id = nextUserId++;
        a.firstName = firstName;
        a.lastName = lastName;
        a.email = email;
        a.password = password;
        accounts.put(a.id, a);
    }

    /** Connects an account to a catalogue entry, as the authorization callback does; returns the user connection id. */
    public synchronized long addConnection(String email, int catalogueId) {
        return connect(account(email), catalogue(catalogueId), email).id;
    }

    /** Id of the account's item with this name (case-insensitive), or -1. */
    public synchronized long itemId(String email, String itemName) {
        for (Item it : account(email).items.values()) if (it.name.equalsIgnoreCase(itemName)) return it.id;
        return -1;
    }

    /** The item's current attributes as JSON text. */
    public synchronized String itemAttributes(long itemId) {
        return item(itemId).attrs.toString();
    }

    /**
     * An unreachable item answers every command with "<name> is offline" (the app's offline test on
     * responseText) and is listed with state "offline".
     */
    public synchronized void setReachable(long itemId, boolean reachable) {
        item(itemId).reachable = reachable;
    }

    /** Whether the server can synchronize the user connection (it is listed with this synchronizable). */
    public synchronized void setSynchronizable(String email, long connId, boolean synchronizable) {
        conn(account(email), connId).synchronizable = synchronizable;
    }

    /** The item answers every command with this text (null: as its state has it), as a device with a terse reply would. */
    public synchronized void setReply(long itemId, String reply) {
        item(itemId).reply = reply;
    }

    /** A fresh access token for the account, as an earlier sign-in would have left on the device. */
    public synchronized String tokenFor(String email) {
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, account(email).id);
        return access;
    }

    /** The account's time zone id. */
    public synchronized String timeZoneOf(String email) {
        return account(email).timeZone;
    }

    private Account account(String email) {
        Account a = findAccount(email);
        if (a == null) throw new IllegalArgumentException("No account " + email);
        return a;
    }

    private Account findAccount(String email) {
        for (Account a : accounts.values()) if (email != null && a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private Item item(long itemId) {
        for (Account a : accounts.values()) if (a.items.containsKey(itemId)) return a.items.get(itemId);
        throw new IllegalArgumentException("No item " + itemId);
    }

    private static SeedData.Catalogue catalogue(long id) {
        for (SeedData.Catalogue c : SeedData.CONNECTIONS) if (c.id == id) return c;
        throw new Fail(404, "No connection with id " + id);
    }

    private static SeedData.ListenerType listenerType(long id) {
        for (SeedData.ListenerType l : SeedData.LISTENERS) if (l.id == id) return l;
        throw new Fail(404, "No listener with id " + id);
    }

    // ---------------------------------------------------------------- routing

    private interface Action { Object run(Req q); }

    private static final class Route {
        final String method; final String[] segments; final boolean open; final Action action;
        Route(String method, String path, boolean open, Action action) {
            this.method = method; this.segments = path.split("/"); this.open = open; this.action = action;
        }
    }

    static final class Req {
        String method, body;
        final List<String> params = new ArrayList<>();
        Map<String, String> query;
        Account me;
        long id(int i) {
            try { return Long.parseLong(params.get(i)); } catch (NumberFormatException e) { throw new Fail(404, "Not found"); }
        }
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) { /* reported below */ }
            throw new Fail(400, "A JSON object body is required");
        }
        JsonArray array() {
            try {
                JsonElement e = JsonParser.parseString(body);
                if (e.isJsonArray()) return e.getAsJsonArray();
            } catch (RuntimeException ignored) { /* reported below */ }
            throw new Fail(400, "A JSON array body is required");
        }
    }

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String error;          // OAuth error code for oauth/token failures
        Fail(int status, String message) { this(status, message, null); }
        Fail(int status, String message, String error) { super(message); this.status = status; this.error = error; }
    }

    /** A reply other than 200 JSON (204 is expressed by returning null). */
    static final class Reply {
        final int status; final String type, body, location;
        Reply(int status, String type, String body, String location) {
            this.status = status; this.type = type; this.body = body; this.location = location;
        }
    }

    private void on(String method, String path, Action a) { routes.add(new Route(method, path, false, a)); }
    private void open(String method, String path, Action a) { routes.add(new Route(method, path, true, a)); }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Fail f) {
            JsonObject body = obj("status", f.status, "message", f.getMessage());
            if (f.error != null) { body.addProperty("error", f.error); body.addProperty("error_description", f.getMessage()); }
            reply = new Reply(f.status, "application/json", body.toString(), null);
        } catch (RuntimeException e) {
            reply = new Reply(500, "application/json", obj("status", 500, "message", String.valueOf(e)).toString(), null);
        }
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        if (reply.body != null) ex.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private Reply dispatch(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        q.body = read(ex.getRequestBody());
        q.query = form(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String[] segs = path.split("/");
        String[] f = takeNext(faults, q.method, path);
        if (f != null) {
            if (f[2].equals("0")) throw new IOException("Connection dropped on purpose");
            throw new Fail(Integer.parseInt(f[2]), "Failed on purpose");
        }
        boolean pathKnown = false;
        for (Route r : routes) {
            q.params.clear();
            if (!matches(r.segments, segs, q.params)) continue;
            pathKnown = true;
            if (!r.method.equals(q.method)) continue;
            synchronized (this) {
                if (!r.open) q.me = caller(ex.getRequestHeaders().getFirst("Authorization"));
                Object result = r.action.run(q);
                if (result instanceof Reply) return (Reply) result;
                if (result == null) return new Reply(204, null, null, null);
                JsonElement json = result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result);
                String[] o = takeNext(omissions, q.method, path);
                if (o != null) {
                    json = json.deepCopy();
                    for (JsonElement e : json.isJsonArray() ? json.getAsJsonArray() : Arrays.asList(json))
                        if (e.isJsonObject()) e.getAsJsonObject().remove(o[2]);
                }
                return new Reply(200, "application/json", GSON.toJson(json), null);
            }
        }
        throw pathKnown ? new Fail(405, q.method + " is not allowed on /" + path) : new Fail(404, "No such path: /" + path);
    }

    /** Removes and returns the first failNext/omitNext entry for this method whose path part the path holds, or null. */
    private synchronized String[] takeNext(List<String[]> entries, String method, String path) {
        for (String[] e : entries)
            if (e[0].equals(method) && path.contains(e[1])) {
                entries.remove(e);
                return e;
            }
        return null;
    }

    private static boolean matches(String[] pattern, String[] segs, List<String> params) {
        if (pattern.length != segs.length) return false;
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals("{}")) params.add(decode(segs[i]));
            else if (!pattern[i].equals(segs[i])) return false;
        }
        return true;
    }

    private Account caller(String authorization) {
        String token = authorization == null ? "" : authorization.trim();
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7).trim();
        else token = "";
        Long userId = accessTokens.get(token);
        if (userId == null || !accounts.containsKey(userId)) throw new Fail(401, "Full authentication is required: missing or unknown bearer token");
        return accounts.get(userId);
    }

    // ---------------------------------------------------------------- the API

    private void defineRoutes() {
        // sign-in, account creation and recovery: no token
        open("POST", "oauth/token", q -> token(form(q.body)));
        open("POST", "api/users", q -> createUser(q.json()));
        open("POST", "api/users/forgotpassword", q -> {
            knownEmail(str(q.json(), "emailAddress"));
            return null;
        });
        open("POST", "api/users/resendverificationemail", q -> {
            knownEmail(q.query.get("email"));
            return null;
        });
        open("GET", "authorize", q -> authorize(q.query.get("connection"), q.query.get("accesstoken")));
        open("GET", "listeners/{}/setup", q -> {
            SeedData.ListenerType l = listenerType(q.id(0));
            return new Reply(200, "text/html", "<html><body><h1>" + l.name + "</h1><p>Link " + l.displayName
                    + " to your Vallenia account from the " + l.displayName + " side.</p></body></html>", null);
        });

        // user
        on("GET", "api/users/me", q -> userJson(q.me));
        on("PATCH", "api/users/me", q -> changePassword(q.me, q.json()));
        on("PUT", "api/users/{}", q -> updateUser(q.me, q.id(0), q.json()));
        on("GET", "api/system/timezones", q -> timeZones());

        // commands
        on("POST", "api/request", q -> request(q.me, q.json()));

        // listeners
        on("GET", "api/listeners", q -> {
            JsonArray out = new JsonArray();
            String agent = q.query.get("agent");
            for (SeedData.ListenerType l : SeedData.LISTENERS)
                if (agent == null || agent.equalsIgnoreCase(l.agent)) out.add(listenerJson(l));
            return out;
        });
        on("GET", "api/listeners/{}", q -> listenerJson(listenerType(q.id(0))));
        on("GET", "api/users/listeners", q -> toArray(q.me.listeners));
        on("POST", "api/users/listeners", q -> addListener(q.me, q.json()));
        on("GET", "api/users/listeners/find", q -> {
            String unique = q.query.get("uniquename");
            if (unique == null) throw new Fail(400, "The uniquename query parameter is required");
            for (JsonObject l : q.me.listeners) if (unique.equals(str(l, "uniqueName"))) return l;
            throw new Fail(404, "No listener registered as " + unique);
        });
        on("GET", "api/users/listeners/{}", q -> userListener(q.me, q.id(0)));
        on("DELETE", "api/users/listeners/{}", q -> {
            q.me.listeners.remove(userListener(q.me, q.id(0)));
            return null;
        });

        // connection catalogue and authorization
        on("GET", "api/connections", q -> {
            JsonArray out = new JsonArray();
            for (SeedData.Catalogue c : SeedData.CONNECTIONS) out.add(catalogueJson(c));
            return out;
        });
        on("GET", "api/connections/{}", q -> catalogueJson(catalogue(q.id(0))));
        on("GET", "api/connections/{}/authentication/url", q ->
                obj("url", url() + "/authorize?connection=" + catalogue(q.id(0)).id + "&requiresaccesstoken=true"));
        on("POST", "api/connections/{}/authentication/callback", q -> authCallback(q.me, catalogue(q.id(0)), q.json()));

        // groups and favorites (before api/users/connections/{} so "objects" is never taken for an id)
        collectionRoutes("groups", "groupName", "objects");
        collectionRoutes("favorites", "favoriteName", "favorites");

        // user connections
        on("GET", "api/users/connections", q -> {
            JsonArray out = new JsonArray();
            for (Conn c : q.me.connections.values()) out.add(connJson(q.me, c));
            return out;
        });
        on("PUT", "api/users/connections/{}", q -> {
            Conn c = conn(q.me, q.id(0));
            JsonObject b = q.json();
            String name = str(b, "customConnectionName");
            if (name != null && !name.trim().isEmpty()) c.name = name.trim();
            if (b.has("enabled")) c.enabled = bool(b.get("enabled"));
            return connJson(q.me, c);
        });
        on("DELETE", "api/users/connections/{}", q -> {
            Conn c = conn(q.me, q.id(0));
            q.me.connections.remove(c.id);
            for (Iterator<Item> i = q.me.items.values().iterator(); i.hasNext(); ) {
                Item it = i.next();
                if (it.connId == c.id) {
                    i.remove();
                    for (Coll g : q.me.groups.values()) g.members.remove(it.id);
                    for (Coll f : q.me.favorites.values()) f.members.remove(it.id);
                }
            }
            return null;
        });
        on("POST", "api/users/connections/{}/synchronize", q -> {
            conn(q.me, q.id(0)).lastSynchronized = System.currentTimeMillis();
            return null;
        });
        on("GET", "api/users/connections/{}/objects", q -> {
            Conn c = conn(q.me, q.id(0));
            JsonArray out = new JsonArray();
            for (Item it : q.me.items.values()) if (it.connId == c.id) out.add(itemJson(q.me, it));
            return out;
        });
        on("GET", "api/users/connections/{}/children", q -> {
            conn(q.me, q.id(0));
            return new JsonArray();                  // connections here have no sub-connections
        });

        // user objects (items)
        on("GET", "api/userobjects", q -> {
            List<Item> list = new ArrayList<>(q.me.items.values());
            if ("recent".equalsIgnoreCase(q.query.get("view"))) {
                list.removeIf(it -> it.lastUsed == 0);
                list.sort((a, b) -> Long.compare(b.lastUsed, a.lastUsed));
                int count = q.query.containsKey("count") ? Integer.parseInt(q.query.get("count")) : 10;
                if (list.size() > count) list = list.subList(0, count);
            }
            JsonArray out = new JsonArray();
            for (Item it : list) out.add(itemJson(q.me, it));
            return out;
        });
        on("GET", "api/userobjects/{}", q -> itemJson(q.me, ownItem(q.me, q.id(0))));
        on("PUT", "api/userobjects/{}", q -> {
            Item it = ownItem(q.me, q.id(0));
            JsonObject b = q.json();
            String name = str(b, "customObjectName");
            if (name != null && !name.trim().isEmpty() && !name.trim().equalsIgnoreCase(it.name)) {
                if (nameTaken(q.me, name.trim())) throw new Fail(409, "An item or group named " + name.trim() + " already exists");
                it.name = name.trim();
            }
            if (b.has("enabled")) it.enabled = bool(b.get("enabled"));
            it.version++;
            return itemJson(q.me, it);
        });
        on("GET", "api/userobjects/{}/groups", q -> {
            Item it = ownItem(q.me, q.id(0));
            JsonArray out = new JsonArray();
            for (Coll g : q.me.groups.values()) if (g.members.contains(it.id)) out.add(collJson(q.me, g, "groupName"));
            return out;
        });
        on("GET", "api/userobjects/{}/location", q -> {
            Item it = ownItem(q.me, q.id(0));
            JsonObject out = obj("userObjectId", it.id, "userLocationId", 1, "locationName", "Home");
            for (String k : new String[] {"street", "city", "state"})
                if (it.kind.equals("car") && it.attrs.has(k)) out.add(k, it.attrs.get(k));
            return out;
        });
        on("GET", "api/userobjects/{}/alias", q -> toArray(ownItem(q.me, q.id(0)).aliases.values()));
        on("POST", "api/userobjects/{}/alias", q -> {
            Item it = ownItem(q.me, q.id(0));
            JsonObject alias = q.json().deepCopy();
            alias.addProperty("id", nextId);
            alias.addProperty("userObjectId", it.id);
            it.aliases.put(nextId++, alias);
            return alias;
        });
        on("PUT", "api/userobjects/{}/alias/{}", q -> {
            JsonObject alias = alias(ownItem(q.me, q.id(0)), q.id(1));
            for (Map.Entry<String, JsonElement> e : q.json().entrySet())
                if (!e.getKey().equals("id") && !e.getKey().equals("userObjectId")) alias.add(e.getKey(), e.getValue());
            return alias;
        });
        on("DELETE", "api/userobjects/{}/alias/{}", q -> {
            Item it = ownItem(q.me, q.id(0));
            it.aliases.remove(alias(it, q.id(1)).get("id").getAsLong());
            return null;
        });
    }

    /**
     * Groups and favorites share one shape: {id, userId, <nameKey>} with a set of member items. A
     * single member is removed under ".../{id}/<memberSegment>/{objectId}" ("objects" for groups,
     * "favorites" for favorites, as the app's paths have it).
     */
    private void collectionRoutes(String kind, String nameKey, String memberSegment) {
        String base = "api/users/connections/objects/" + kind;
        on("GET", base, q -> {
            JsonArray out = new JsonArray();
            for (Coll c : colls(q.me, kind).values()) out.add(collJson(q.me, c, nameKey));
            return out;
        });
        on("POST", base, q -> {
            Coll c = new Coll();
            c.id = nextId++;
            c.name = collName(q.me, kind, nameKey, q.json(), null);
            colls(q.me, kind).put(c.id, c);
            return collJson(q.me, c, nameKey);
        });
        on("GET", base + "/{}", q -> collJson(q.me, coll(q.me, kind, q.id(0)), nameKey));
        on("PUT", base + "/{}", q -> {
            Coll c = coll(q.me, kind, q.id(0));
            c.name = collName(q.me, kind, nameKey, q.json(), c);
            return collJson(q.me, c, nameKey);
        });
        on("DELETE", base + "/{}", q -> {
            colls(q.me, kind).remove(coll(q.me, kind, q.id(0)).id);
            return null;
        });
        on("GET", base + "/{}/objects", q -> {
            Coll c = colls(q.me, kind).get(q.id(0));   // an unknown id (a group not yet saved: -1) has no members
            return membersJson(q.me, c);
        });
        on("POST", base + "/{}/objects", q -> {
            Coll c = coll(q.me, kind, q.id(0));
            List<Long> ids = new ArrayList<>();
            for (JsonElement e : q.array()) {
                long id = e.isJsonObject() ? num(e.getAsJsonObject(), "id") : e.getAsLong();
                if (id < 1 && e.isJsonObject()) id = num(e.getAsJsonObject(), "userObjectId");
                ownItem(q.me, id);
                ids.add(id);
            }
            c.members.addAll(ids);
            return membersJson(q.me, c);
        });
        on("DELETE", base + "/{}/" + memberSegment + "/{}", q -> {
            Coll c = coll(q.me, kind, q.id(0));
            if (!c.members.remove(q.id(1))) throw new Fail(404, "Item " + q.id(1) + " is not in " + c.name);
            return null;
        });
    }

    // ---------------------------------------------------------------- accounts and tokens

    private JsonObject token(Map<String, String> f) {
        String grant = f.get("grant_type");
        Account a;
        if ("password".equals(grant)) {
            a = findAccount(f.get("username"));
            if (a == null || !a.password.equals(f.get("password"))) return oauthError("invalid_grant", "Bad credentials");
        } else if ("refresh_token".equals(grant)) {
            Long userId = refreshTokens.remove(f.get("refresh_token") == null ? "" : f.get("refresh_token"));
            if (userId == null || (a = accounts.get(userId)) == null) return oauthError("invalid_grant", "Invalid refresh token");
        } else {
            return oauthError("unsupported_grant_type", "Unsupported grant type: " + grant);
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, a.id);
        refreshTokens.put(refresh, a.id);
        return obj("access_token", access, "token_type", "bearer", "refresh_token", refresh, "expires_in", 86400, "scope", "read write");
    }

    private static JsonObject oauthError(String error, String description) {
        throw new Fail(400, description, error);
    }

    private JsonObject createUser(JsonObject b) {
        String email = str(b, "emailAddress"), password = str(b, "password");
        if (email == null || !email.contains("@")) throw new Fail(400, "A valid email address is required");
        if (password == null || password.isEmpty()) throw new Fail(400, "A password is required");
        if (findAccount(email) != null) throw new Fail(409, "An account with email " + email.trim() + " already exists");
        String last = str(b, "lastName");
        addUser(nonNull(str(b, "firstName")), nonNull(last), email.trim(), password);
        Account a = findAccount(email);
        if (str(b, "mobilePhone") != null) a.phone = str(b, "mobilePhone");
        String tz = str(b, "timeZone");
        if (tz != null && SeedData.isTimeZone(tz)) a.timeZone = tz;
        return userJson(a);
    }

    private Account knownEmail(String email) {
        if (email == null || email.trim().isEmpty()) throw new Fail(400, "An email address is required");
        Account a = findAccount(email);
        if (a == null) throw new Fail(404, "No account found for " + email.trim());
        return a;
    }

    private JsonObject changePassword(Account me, JsonObject b) {
        String old = str(b, "oldPassword"), fresh = str(b, "password");
        if (old == null || !old.equals(me.password)) throw new Fail(400, "The current password is incorrect");
        if (fresh == null || fresh.isEmpty()) throw new Fail(400, "A new password is required");
        me.password = fresh;
        return userJson(me);
    }

    private JsonObject updateUser(Account me, long id, JsonObject b) {
        if (id != me.id) throw new Fail(403, "You can only update your own account");
        String tz = str(b, "timeZone");
        if (tz != null && !SeedData.isTimeZone(tz)) throw new Fail(400, "Unknown time zone: " + tz);
        if (tz != null) me.timeZone = tz;
        String first = str(b, "firstName"), last = str(b, "lastName");
        if (first != null && !first.trim().isEmpty()) me.firstName = first.trim();
        if (last != null && !last.trim().isEmpty()) me.lastName = last.trim();
        return userJson(me);
    }

    /** models.User reads id, firstName, emailAddress (may be absent), lastName, timeZone (in that order, stopping at the first other missing key). */
    private static JsonObject userJson(Account a) {
        return obj("id", a.id, "firstName", a.firstName, "lastName", a.lastName, "emailAddress", a.email,
                "email", a.email, "timeZone", a.timeZone, "mobilePhone", a.phone, "enabled", true);
    }

    private static JsonArray timeZones() {
        JsonArray out = new JsonArray();
        long now = System.currentTimeMillis();
        for (String[] tz : SeedData.TIME_ZONES) {
            int minutes = TimeZone.getTimeZone(tz[0]).getOffset(now) / 60000;
            String offset = String.format(Locale.ROOT, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
            out.add(obj("id", tz[0], "offset", offset, "displayName", tz[1]));
        }
        return out;
    }

    // ---------------------------------------------------------------- listeners

    private JsonObject listenerJson(SeedData.ListenerType l) {
        return obj("id", l.id, "name", l.name, "listenerName", l.name, "displayName", l.displayName,
                "verbose", l.verbose, "initialized", true, "enabled", !SeedData.COMING_SOON.contains(l.id), "agent", l.agent,
                "imageLocation", l.image, "imageShortName", l.image, "imageReferenceId", l.id,
                "url", url() + "/listeners/" + l.id + "/setup");
    }

    private JsonObject addListener(Account me, JsonObject b) {
        long typeId = num(b, "listenerId");
        SeedData.ListenerType type;
        try { type = listenerType(typeId); } catch (Fail f) { throw new Fail(400, "Unknown listenerId " + typeId); }
        String unique = str(b, "uniqueName");
        JsonObject l = null;
        for (JsonObject existing : me.listeners)
            if (unique != null && unique.equals(str(existing, "uniqueName")) && num(existing, "listenerId") == typeId) l = existing;
        if (l == null) {
            l = listenerJson(type);
            l.addProperty("id", nextId++);
            l.addProperty("listenerId", type.id);
            l.addProperty("userId", me.id);
            me.listeners.add(l);
        }
        String custom = str(b, "customListenerName");
        l.addProperty("customListenerName", custom != null && !custom.isEmpty() ? custom : type.name);
        l.addProperty("uniqueName", unique);
        l.addProperty("token", str(b, "token") != null ? str(b, "token") : UUID.randomUUID().toString());
        l.addProperty("enabled", !b.has("enabled") || bool(b.get("enabled")));
        return l;
    }

    private static JsonObject userListener(Account me, long id) {
        for (JsonObject l : me.listeners) if (num(l, "id") == id) return l;
        throw new Fail(404, "No listener " + id);
    }

    // ---------------------------------------------------------------- connections

    private JsonObject catalogueJson(SeedData.Catalogue c) {
        JsonArray devices = new JsonArray();
        StringBuilder names = new StringBuilder();
        for (String[] d : c.devices) {
            devices.add(obj("customObjectName", d[0], "imageShortName", d[1]));
            names.append(names.length() > 0 ? ", " : "").append(d[0]);
        }
        return obj("id", c.id, "name", c.name, "displayName", c.name, "connectionDisplayName", c.name,
                "verbose", "Let Vallenia control your " + c.category.toLowerCase(Locale.ROOT) + " devices: " + names,
                "categoryTypeId", SeedData.categoryId(c.category), "imageReferenceId", c.id,
                "imageLocation", c.image, "imageShortName", c.image,
                "companyImageReferenceId", String.valueOf(c.id), "companyImageShortName", c.image,
                "categoryTypeName", c.category.toUpperCase(Locale.ROOT), "categoryTypeDisplayName", c.category,
                "enabled", true, "isEnabled", true, "devices", devices);
    }

    /** The authorization page signs the user in with the app's access token (requiresaccesstoken=true). */
    private Reply authorize(String connection, String accessToken) {
        if (!accessTokens.containsKey(accessToken == null ? "" : accessToken)) throw new Fail(401, "Sign in to authorize this connection");
        long id;
        try { id = Long.parseLong(connection); } catch (NumberFormatException | NullPointerException e) { throw new Fail(400, "connection is required"); }
        SeedData.Catalogue c = catalogue(id);
        String code = UUID.randomUUID().toString().replace("-", "");
        authCodes.put(code, c.id);
        return new Reply(302, "text/html", "<a href=\"vallenia://oauth-callback\">Continue</a>",
                "vallenia://oauth-callback?code=" + code + "&connection=" + c.id);
    }

    /**
     * Body as MainActivity builds it, {"statusCode":"200","content":"{\"code\":...}"}, or as
     * postConnectionApiKey does, {"content":"{\"access_token\":...}" or "{\"userName\":...}","statusCode":200}.
     */
    private JsonObject authCallback(Account me, SeedData.Catalogue c, JsonObject b) {
        String status = str(b, "statusCode");
        if (status != null && !status.equals("200")) throw new Fail(400, "Authorization was not completed (status " + status + ")");
        JsonObject content;
        try {
            JsonElement e = b.get("content");
            content = e == null ? null : e.isJsonObject() ? e.getAsJsonObject() : JsonParser.parseString(e.getAsString()).getAsJsonObject();
        } catch (RuntimeException bad) {
            content = null;
        }
        if (content == null) throw new Fail(400, "content must hold the authorization result as JSON");
        String code = str(content, "code"), key = firstStr(content, "access_token", "userName");
        if (code == null && key == null) throw new Fail(400, "No authorization code or API key in content");
        if (code != null && authCodes.containsKey(code) && authCodes.get(code) != c.id)
            throw new Fail(400, "The authorization code was issued for another connection");
        if (code != null) authCodes.remove(code);
        Conn conn = connect(me, c, str(content, "userName") != null ? str(content, "userName") : me.email);
        return obj("responseType", "COMMAND_SUCCESS", "statusCode", 200,
                "responseText", "Connected " + conn.name + " with " + c.devices.length + " items",
                "userConnectionId", conn.id, "userConnection", connJson(me, conn));
    }

    private Conn connect(Account me, SeedData.Catalogue c, String accountName) {
        Conn conn = new Conn();
        conn.id = nextId++;
        conn.catalogue = c;
        conn.accountName = accountName;
        conn.lastSynchronized = System.currentTimeMillis();
        conn.name = c.name;
        for (int n = 2; hasConnectionNamed(me, conn.name); n++) conn.name = c.name + " " + n;
        me.connections.put(conn.id, conn);
        for (int i = 0; i < c.devices.length; i++) {
            Item it = new Item();
            it.id = nextId++;
            it.connId = conn.id;
            it.image = c.devices[i][1];
            it.kind = SeedData.kind(it.image);
            it.source = c.id + "-" + conn.id + "-" + (i + 1);
            it.commands = SeedData.commands(it.kind, it.image);
            it.attrs = SeedData.attributes(it.kind);
            it.name = c.devices[i][0];
            for (int n = 2; nameTaken(me, it.name); n++) it.name = c.devices[i][0] + " " + n;
            me.items.put(it.id, it);
        }
        return conn;
    }

    private static boolean hasConnectionNamed(Account me, String name) {
        for (Conn c : me.connections.values()) if (c.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Items and groups share one name space, since a request text addresses either by name. */
    private static boolean nameTaken(Account me, String name) {
        for (Item it : me.items.values()) if (it.name.equalsIgnoreCase(name)) return true;
        for (Coll g : me.groups.values()) if (g.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    private static Conn conn(Account me, long id) {
        Conn c = me.connections.get(id);
        if (c == null) throw new Fail(404, "No connection " + id);
        return c;
    }

    /** Keys UserConnection reads (by JSON and by Gson field name; parentId is left out: there are no sub-connections). */
    private static JsonObject connJson(Account me, Conn c) {
        SeedData.Catalogue cat = c.catalogue;
        return obj("id", c.id, "userId", me.id, "connectionId", cat.id, "connVersionId", 1, "userLocationId", 1,
                "customConnectionName", c.name, "enabled", c.enabled, "secured", true, "synchronizable", c.synchronizable,
                "categoryTypeName", cat.category.toUpperCase(Locale.ROOT), "imageLocation", cat.image,
                "imageShortName", cat.image, "connectionUserName", c.accountName, "connectionDisplayName", cat.name,
                "lastSynchronized", c.lastSynchronized);
    }

    // ---------------------------------------------------------------- items, groups, favorites

    private static Item ownItem(Account me, long id) {
        Item it = me.items.get(id);
        if (it == null) throw new Fail(404, "No item " + id);
        return it;
    }

    private static JsonObject alias(Item it, long aliasId) {
        JsonObject a = it.aliases.get(aliasId);
        if (a == null) throw new Fail(404, "No alias " + aliasId + " on item " + it.id);
        return a;
    }

    /** Keys ItemObjectBase reads; state is "online" or "offline" (the device's own on/off etc. is in its attributes). */
    private static JsonObject itemJson(Account me, Item it) {
        Conn c = me.connections.get(it.connId);
        return obj("id", it.id, "userObjectId", it.id, "customObjectName", it.name, "objectSourceId", it.source,
                "enabled", it.enabled, "objectVersionId", it.version, "userId", me.id, "userConnectionId", it.connId,
                "imageReferenceId", c.catalogue.id, "imageLocation", it.image, "imageShortName", it.image,
                "commands", it.commands, "connectionDisplayName", c.name,
                "objectCategoryTypeDisplayName", c.catalogue.category, "state", it.reachable ? "online" : "offline");
    }

    private static Map<Long, Coll> colls(Account me, String kind) {
        return kind.equals("groups") ? me.groups : me.favorites;
    }

    private static Coll coll(Account me, String kind, long id) {
        Coll c = colls(me, kind).get(id);
        if (c == null) throw new Fail(404, "No " + kind.substring(0, kind.length() - 1) + " " + id);
        return c;
    }

    private static String collName(Account me, String kind, String nameKey, JsonObject b, Coll self) {
        String name = str(b, nameKey);
        if (name == null || name.trim().isEmpty()) throw new Fail(400, nameKey + " is required");
        name = name.trim();
        for (Coll other : colls(me, kind).values())
            if (other != self && other.name.equalsIgnoreCase(name)) throw new Fail(409, "The name " + name + " is already used");
        if (kind.equals("groups") && (self == null || !self.name.equalsIgnoreCase(name)))
            for (Item it : me.items.values())
                if (it.name.equalsIgnoreCase(name)) throw new Fail(409, "The name " + name + " is already used by an item");
        return name;
    }

    private static JsonObject collJson(Account me, Coll c, String nameKey) {
        return obj("id", c.id, "userId", me.id, nameKey, c.name);
    }

    private static JsonArray membersJson(Account me, Coll c) {
        JsonArray out = new JsonArray();
        if (c != null) for (long id : c.members) if (me.items.containsKey(id)) out.add(itemJson(me, me.items.get(id)));
        return out;
    }

    /** Test helper: adds a group of the account's items (by name); returns its id. */
    public synchronized long addGroup(String email, String name, String... itemNames) {
        Coll c = new Coll();
        c.id = nextId++;
        c.name = name;
        for (String item : itemNames) c.members.add(itemId(email, item));
        account(email).groups.put(c.id, c);
        return c.id;
    }

    /** Test helper: the names of the account's connections, in the order they were made. */
    public synchronized List<String> connections(String email) {
        List<String> out = new ArrayList<>();
        for (Conn c : account(email).connections.values()) out.add(c.name);
        return out;
    }

    /** Test helper: the account's groups as "name: member, member", in the order they were made. */
    public synchronized List<String> groups(String email) {
        Account me = account(email);
        List<String> out = new ArrayList<>();
        for (Coll c : me.groups.values()) {
            List<String> names = new ArrayList<>();
            for (long id : c.members) names.add(me.items.get(id).name);
            out.add(c.name + ": " + String.join(", ", names));
        }
        return out;
    }

    // ---------------------------------------------------------------- commands

    /**
     * requestText is "<item or group name> <command>" (createMessageBody); the longest matching name
     * wins.
     */
    private JsonObject request(Account me, JsonObject b) {
        String text = str(b, "requestText");
        if (text == null || text.trim().isEmpty()) throw new Fail(400, "requestText is required");
        text = text.trim().replaceAll("\\s+", " ");
        String lower = text.toLowerCase(Locale.ROOT), best = "";
        Item target = null;
        Coll group = null;
        for (Item it : me.items.values())
            if (startsWithName(lower, it.name) && it.name.length() > best.length()) { target = it; best = it.name; }
        for (Coll g : me.groups.values())
            if (startsWithName(lower, g.name) && g.name.length() > best.length()) { target = null; group = g; best = g.name; }
        String reply;
        JsonObject attrs = new JsonObject();
        if (best.isEmpty()) {
            reply = "Unable to find an item or group for \"" + text + "\"";
        } else {
            String cmd = lower.substring(best.length()).trim();
            if (target != null) {
                reply = command(target, cmd);
                attrs = stateJson(target);
            } else {
                List<String> replies = new ArrayList<>();
                for (long id : group.members) {
                    Item it = me.items.get(id);
                    if (it == null) continue;
                    replies.add(command(it, cmd));
                    if (replies.size() == 1) attrs = stateJson(it);
                }
                reply = replies.isEmpty() ? "Group " + group.name + " has no items" : String.join(" ", replies);
            }
        }
        return obj("requestId", str(b, "requestId"), "responseText", reply, "json", attrs.toString());
    }

    private static boolean startsWithName(String lowerText, String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return lowerText.equals(n) || lowerText.startsWith(n + " ");
    }

    /** Applies one command to an item's attributes and returns the reply text. */
    private String command(Item it, String cmd) {
        if (!it.reachable) return it.name + " is offline";
        if (it.reply != null) return it.reply;
        if (cmd.isEmpty()) cmd = "state";
        it.lastUsed = ++clock;
        JsonObject a = it.attrs;
        String[] w = cmd.split(" ");
        String arg = cmd.contains(" ") ? cmd.substring(cmd.indexOf(' ') + 1) : "";
        if (Arrays.asList("state", "status", "temperature", "location", "weather").contains(cmd)) return describe(it);
        switch (it.kind) {
            case "bulb":
            case "plug":
                if (cmd.equals("on") || cmd.equals("turn on")) { a.addProperty("state", "on"); return "OK. " + describe(it); }
                if (cmd.equals("off") || cmd.equals("turn off")) { a.addProperty("state", "off"); return "OK. " + describe(it); }
                if (it.kind.equals("bulb") && w[0].equals("brightness") && w.length == 2) {
                    int level = intOr(w[1], -1);
                    if (level < 0 || level > 100) return "Invalid request: brightness goes from 0 to 100";
                    a.addProperty("brightness", level);
                    a.addProperty("state", level > 0 ? "on" : "off");
                    return "OK. " + describe(it);
                }
                if (it.kind.equals("bulb") && w[0].equals("color")) {
                    if (!it.commands.contains("color")) return "Not possible to execute the command requested: " + it.name + " has no color";
                    if (!SeedData.COLORS.contains(arg)) return "What color? Try one of " + String.join(", ", SeedData.COLORS);
                    a.addProperty("color", arg);
                    a.addProperty("state", "on");
                    return "OK. " + describe(it);
                }
                break;
            case "lock":
                if (cmd.equals("lock") || cmd.equals("lock door")) { a.addProperty("state", "locked"); return "OK. " + describe(it); }
                if (cmd.equals("unlock") || cmd.equals("unlock door")) { a.addProperty("state", "unlocked"); return "OK. " + describe(it); }
                break;
            case "garage":
                String to = cmd.startsWith("open") ? "open" : cmd.startsWith("close") ? "closed" : null;
                if (to != null && (w.length == 1 || arg.equals("door"))) {
                    if (!to.equals(str(a, "state"))) a.addProperty("displayStateSince", SeedData.now());
                    a.addProperty("state", to);
                    return "OK. " + describe(it);
                }
                break;
            case "thermostat":
                if (w[0].equals("mode") && SeedData.MODES.containsKey(arg)) {
                    a.addProperty("mode", SeedData.MODES.get(arg));
                    return "OK. " + describe(it);
                }
                if (cmd.startsWith("set degrees ") || cmd.startsWith("set temperature ")) {
                    int degrees = intOr(w[w.length - 1], -1);
                    if (degrees < 45 || degrees > 95) return "Invalid request: the set point goes from 45 to 95 degrees";
                    a.addProperty("settemp", degrees);
                    return "OK. " + describe(it);
                }
                break;
            case "sprinkler":
                if (w[0].equals("run")) {
                    int minutes = cmd.matches("run duration \\d+ minutes?") ? intOr(w[2], 0) : SeedData.DEFAULT_RUN_MINUTES;
                    if (minutes < 1) return "Invalid request: give the run time in minutes";
                    a.addProperty("state", "running");
                    a.addProperty("minutes", minutes);
                    return "OK. " + describe(it);
                }
                if (cmd.equals("stop")) {
                    a.addProperty("state", "idle");
                    a.remove("minutes");
                    return "OK. " + describe(it);
                }
                break;
            default:
                break;
        }
        return "Commands that can be used with your item " + it.name + ": " + String.join(", ", it.commands);
    }

    private static String describe(Item it) {
        JsonObject a = it.attrs;
        switch (it.kind) {
            case "bulb":
                return it.name + " is " + str(a, "state") + ", brightness " + str(a, "brightness") + "%, color " + str(a, "color");
            case "thermostat":
                return it.name + " is at " + str(a, "currenttemp") + " degrees, set to " + str(a, "settemp")
                        + " degrees in " + str(a, "mode") + " mode";
            case "smoke":
                return it.name + ": smoke " + str(a, "smoke_alarm_state") + ", CO " + str(a, "co_alarm_state")
                        + ", battery " + str(a, "battery_health");
            case "weather":
                return it.name + ": inside " + str(a, "temperatureIn") + " degrees, outside " + str(a, "temperatureOut")
                        + " degrees, humidity " + str(a, "humidity") + "%";
            case "car":
                return it.name + " is at " + str(a, "street") + ", " + str(a, "city") + ", " + str(a, "state");
            case "sprinkler":
                return it.name + " is " + str(a, "state") + (a.has("minutes") ? " for " + str(a, "minutes") + " minutes" : "");
            default:
                return it.name + " is " + str(a, "state");
        }
    }

    /** The attributes sent as "json"; weather also gets the inside/outside form ConnectionsFragment reads. */
    private static JsonObject stateJson(Item it) {
        if (!it.reachable) return obj("state", "offline");
        JsonObject out = it.attrs.deepCopy();
        if (it.kind.equals("weather")) {
            JsonObject a = it.attrs;
            out.add("inside", obj("temperature", str(a, "temperatureIn"), "humidity", str(a, "humidity"),
                    "pressure", str(a, "pressure"), "co2", str(a, "co2")));
            out.add("outside", obj("temperature", str(a, "temperatureOut"), "rain", str(a, "rain")));
            out.addProperty("wind_current", str(a, "wind"));
        }
        return out;
    }

    // ---------------------------------------------------------------- small helpers

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonArray toArray(Iterable<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject o : list) out.add(o);
        return out;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String firstStr(JsonObject o, String key, String altKey) {
        return str(o, key) != null ? str(o, key) : str(o, altKey);
    }

    private static long num(JsonObject o, String key) {
        try { return o.has(key) ? o.get(key).getAsLong() : -1; } catch (RuntimeException e) { return -1; }
    }

    /** Accepts true/false as JSON booleans or strings (LoginActivity sends "enabled":"true"). */
    private static boolean bool(JsonElement e) {
        return e != null && !e.isJsonNull() && Boolean.parseBoolean(e.getAsString());
    }

    private static int intOr(String s, int fallback) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return fallback; }
    }

    private static String nonNull(String s) { return s == null ? "" : s.trim(); }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) out.put(decode(pair), "");
            else out.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (IOException | IllegalArgumentException e) { return s; }
    }
}
