/*
 * ERP server stand-in: a small HTTP server on 127.0.0.1 that stands in for the ERP server the app
 * talks to. It answers the JSON-RPC 2.0 calls (POST /web/...) and the binary and image downloads
 * (GET) the app's services send, with cookie sessions, one in-memory record store per database
 * seeded from data.json, and the reply shapes of the server version given at its start (6.1, 8.0 ...
 * 17.0). Start it with  java stubs.erpserver.ErpServer [port] [serverVersion]  or in-process with
 * ErpServer.start(0, "16.0"). Test support only: it is not the real server.
 */
package stubs.erpserver;

import static stubs.erpserver.RecordStore.kv;
import static stubs.erpserver.RecordStore.list;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.erpserver.RecordStore.Model;
import stubs.erpserver.RecordStore.RpcError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ErpServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Object NOT_FOUND = new Object();
    private static final List<String> SESSION_PATHS = Arrays.asList("/web/session/get_session_info", "/web/session/check",
            "/web/session/modules", "/web/dataset/search_read", "/web/dataset/call_button", "/web/dataset/exec_workflow",
            "/web/action/load", "/web/action/run");
    private static final List<String> V6_PATHS = Arrays.asList("/web/menu/load", "/web/menu/get_user_roots", "/web/menu/action",
            "/web/dataset/get", "/web/dataset/create", "/web/dataset/call", "/web/session/sc_list");
    private static JsonObject sData;

    /** A logged-in session: database and user. */
    private static final class Session {
        final String mId;
        final String mDatabase;
        final long mUid;

        Session(String id, String database, long uid) {
            mId = id;
            mDatabase = database;
            mUid = uid;
        }
    }

    private final HttpServer mHttp;
    /**
     * Four threads accept requests, but every handler that reads or changes records or sessions
     * holds this server's lock, so those requests run one at a time, unlike the real server, which
     * serves them concurrently.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    private final String mVersion;
    private final int mMajor;
    private final Map<String, RecordStore> mStores = new LinkedHashMap<>();
    private final Map<String, Methods> mMethods = new HashMap<>();
    /**
     * Sessions live only in this map, so stopping the server or calling expireSessions ends them
     * all, whereas the real server keeps them in a session store that outlasts a restart.
     */
    private final Map<String, Session> mSessions = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    /** OAuth tokens of online instances: token -> {database, login, client id, expiry in ms}. */
    private final Map<String, Object[]> mTokens = new HashMap<>();

    private ErpServer(int port, String version) throws IOException {
        mVersion = version;
        JsonObject data = data();
        for (var database : data.getAsJsonArray("databases")) {
            RecordStore store = new RecordStore(data, database.getAsString(), version);
            mStores.put(store.mDatabase, store);
            mMethods.put(store.mDatabase, new Methods(store, new Views(store)));
        }
        mMajor = mStores.values().iterator().next().mMajor;
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", this::handle);
        mHttp.start();
        // The online instances' databases are hosted here, so their address is this server's.
        for (RecordStore store : mStores.values()) {
            for (var instance : store.table(store.mModels.get("openerp.enterprise.database")).values()) {
                instance.putIfAbsent("url", getUrl());
            }
        }
    }

    private static synchronized JsonObject data() throws IOException {
        if (sData == null) {
            try (InputStream in = ErpServer.class.getResourceAsStream("/stubs/erpserver/data.json")) {
                if (in == null) {
                    throw new IOException("stubs/erpserver/data.json is not on the class path");
                }
                sData = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        return sData;
    }

    // ---------------------------------------------------------------------------------------------
    // Start, stop and what tests may look at

    /** Starts a server on 127.0.0.1; port 0 picks a free port. Each start has fresh records. */
    public static ErpServer start(int port, String serverVersion) throws IOException {
        return new ErpServer(port, serverVersion);
    }

    public static void main(String[] args) throws IOException {
        ErpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8069, args.length > 1 ? args[1] : "16.0");
        System.out.println("ERP server stand-in (version " + server.mVersion + ") on " + server.getUrl()
                + ", databases " + server.getDatabases() + ", users admin/admin and demo/demo");
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getVersion() {
        return mVersion;
    }

    public List<String> getDatabases() {
        return new ArrayList<>(mStores.keySet());
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    /** Ends every session, so the next call that needs one gets a session-expired error. */
    public synchronized void expireSessions() {
        mSessions.clear();
    }

    /** The live records of a model (canonical name) in the first database: ids as Long, to-many as id lists. */
    public List<Map<String, Object>> records(String model) {
        return records(getDatabases().get(0), model);
    }

    public synchronized List<Map<String, Object>> records(String database, String model) {
        RecordStore store = mStores.get(database);
        return new ArrayList<>(store.table(store.mModels.get(model)).values());
    }

    /** The live records of a model in the first database that match a domain, in the model's order. */
    public synchronized List<Map<String, Object>> search(String model, List<?> domain) {
        RecordStore store = mStores.get(getDatabases().get(0));
        store.mContext = new HashMap<>();
        return store.search(store.mModels.get(model), new ArrayList<Object>(domain), 0, null, null);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (method.equals("POST") && type.startsWith("multipart/form-data")) {
                upload(exchange, path, type, query);
            } else if (method.equals("POST")) {
                rpc(exchange, path, query);
            } else if (method.equals("GET") && path.equals("/auth_oauth/signin")) {
                oauthSignin(exchange, query);
            } else if (method.equals("GET") && path.equals("/web")) {
                send(exchange, 200, "text/html", "<html><body>web client</body></html>");
            } else if (method.equals("GET") || method.equals("HEAD")) {
                download(exchange, path, query);
            } else {
                send(exchange, 405, "text/plain", "Method not allowed");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        for (var pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    /** The session from the session_id parameter, the X-Openerp-Session-Id header or the session_id cookie. */
    private Session session(HttpExchange exchange, Map<String, ?> params, Map<String, String> query) {
        var candidates = list(params == null ? null : params.get("session_id"), query.get("session_id"),
                exchange.getRequestHeaders().getFirst("X-Openerp-Session-Id"));
        for (var cookies : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (var cookie : cookies.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts[0].equals("session_id") && parts.length > 1) {
                    candidates.add(parts[1].replace("\"", ""));
                }
            }
        }
        for (Object candidate : candidates) {
            if (candidate instanceof String && mSessions.containsKey(candidate)) {
                return mSessions.get(candidate);
            }
        }
        return null;
    }

    private void rpc(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        var reply = kv("jsonrpc", "2.0", "id", null);
        synchronized (this) {
            try {
                JsonObject request;
                try {
                    request = JsonParser.parseString(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new RpcError("BadRequest", "Invalid JSON-RPC request: " + e.getMessage());
                }
                reply.put("id", RecordStore.Json.java(request.get("id")));
                var params = RecordStore.map(RecordStore.Json.java(request.get("params")));
                Object result = route(exchange, path, params, session(exchange, params, query));
                if (result == NOT_FOUND) {
                    send(exchange, 404, "text/html", "<h1>Not Found</h1><p>" + path + "</p>");
                    return;
                }
                reply.put("result", result);
            } catch (RpcError e) {
                reply.put("error", error(e.mKind, e.getMessage()));
            } catch (RuntimeException e) {
                reply.put("error", error("Exception", String.valueOf(e)));
            }
        }
        send(exchange, 200, "application/json", GSON.toJson(reply));
    }

    /** The error object of a JSON-RPC reply, named as this server version names its exceptions. */
    private Map<String, Object> error(String kind, String message) {
        String prefix = mMajor >= 10 ? "odoo." : "openerp.";
        Map<String, String[]> names = Map.of(
                "SessionExpired", new String[]{prefix + "http.SessionExpiredException", "internal_error"},
                "UserError", new String[]{prefix + (mMajor <= 8 ? "exceptions.Warning" : "exceptions.UserError"), "user_error"},
                "AccessError", new String[]{prefix + "exceptions.AccessError", "access_error"},
                "AccessDenied", new String[]{prefix + "exceptions.AccessDenied", "access_denied"},
                "MissingError", new String[]{prefix + "exceptions.MissingError", "missing_error"},
                "ValidationError", new String[]{prefix + "exceptions.ValidationError", "validation_error"},
                "OperationalError", new String[]{"psycopg2.OperationalError", "internal_error"});
        String[] name = names.getOrDefault(kind, new String[]{(mMajor >= 11 ? "builtins." : "exceptions.") + kind, "internal_error"});
        boolean expired = kind.equals("SessionExpired");
        String server = mMajor >= 8 ? "Odoo" : "OpenERP";
        // The debug field carries a made-up one-frame traceback whose last line names the
        // exception and the message, not the stack the real server sends.
        return kv("code", expired ? 100 : 200, "message", server + (expired ? " Session Expired" : " Server Error"), "data", kv("name", name[0],
                "debug", "Traceback (most recent call last):\n  File \"/opt/server/http.py\", line 1, in _handle_exception\n" + name[0] + ": " + message + "\n",
                "message", message, "arguments", list(message), "exception_type", name[1], "context", kv()));
    }

    private static Object wrapV6(int major, Object result) {
        return major < 7 ? kv("result", result) : result;
    }

    // ---------------------------------------------------------------------------------------------
    // JSON-RPC routes

    private Object route(HttpExchange exchange, String path, Map<String, Object> params, Session session) {
        switch (path) {
            case "/web/database/list":
                return getDatabases();
            case "/web/database/get_list":
                return mMajor < 7 ? kv("db_list", getDatabases()) : getDatabases();
            case "/web/session/authenticate":
                return authenticate(exchange, params);
            case "/web/webclient/version_info":
                return versionInfo();
            case "/web/session/get_lang_list":
                return languages(session);
            case "/web/webclient/translations":
                return translations(session, params);
            case "/web/session/destroy":
                if (session != null) {
                    mSessions.remove(session.mId);
                }
                exchange.getResponseHeaders().add("Set-Cookie", "session_id=; Max-Age=0; Path=/");
                return null;
            default:
                break;
        }
        // Any other path is answered with a 404 page, though the real server serves many more
        // routes.
        if (!path.startsWith("/web/dataset/call_kw") && !SESSION_PATHS.contains(path) && !(mMajor < 8 && V6_PATHS.contains(path))) {
            return NOT_FOUND;
        }
        if (session == null) {
            throw new RpcError("SessionExpired", "Session expired");
        }
        RecordStore store = enter(session);
        Methods methods = mMethods.get(session.mDatabase);
        Views views = methods.views();
        var kwargs = RecordStore.map(params.get("kwargs"));
        store.mContext.putAll(RecordStore.map(params.get("context")));
        store.mContext.putAll(RecordStore.map(kwargs.get("context")));
        List<Object> args = new ArrayList<>(list(params.get("args")));
        String model = (String) params.get("model");
        Object method = params.get("method");
        switch (path) {
            case "/web/session/get_session_info":
                return sessionInfo(session);
            case "/web/session/check":
                return null;
            case "/web/session/modules":
                return store.mModules;
            case "/web/dataset/search_read": {
                var call = kv("domain", params.get("domain"), "fields", params.get("fields"), "offset", params.get("offset"),
                        "limit", params.get("limit"), "order", params.get("sort"));
                return methods.webSearchRead(store.model(model), call);
            }
            case "/web/dataset/call_button": {
                if (args.size() > 1 && args.get(1) instanceof Map) {
                    store.mContext.putAll(RecordStore.map(args.get(1)));
                    args = args.subList(0, 1);
                }
                Object action = methods.call(model, (String) method, args, kwargs);
                return wrapV6(mMajor, action instanceof Map && ((Map<?, ?>) action).get("type") != null ? action : false);
            }
            case "/web/dataset/exec_workflow": {
                String signal = String.valueOf(params.get("signal"));
                Map<String, String> aliases = Map.of("order_confirm", "action_confirm", "purchase_confirm", "button_confirm", "cancel", "action_cancel");
                try {
                    // No workflow engine runs here. The signal is called as a method on the
                    // record, with order_confirm, purchase_confirm and cancel renamed first, and a
                    // signal with no such method gives false.
                    Object result = methods.call(model, aliases.getOrDefault(signal, signal), RecordStore.wrap(list(params.get("id"))), new HashMap<>());
                    return result instanceof Map ? result : false;
                } catch (RpcError e) {
                    if (!e.mKind.equals("AttributeError")) {
                        throw e;
                    }
                    return false;
                }
            }
            case "/web/action/load": {
                var action = views.findAction(params.get("action_id"));
                return wrapV6(mMajor, action == null ? false : views.actionDict((Model) action[0], RecordStore.map(action[1])));
            }
            case "/web/action/run": {
                var action = views.findAction(params.get("action_id"));
                if (action == null || !((Model) action[0]).mName.equals("ir.actions.server")) {
                    throw new RpcError("MissingError", "Server action " + params.get("action_id") + " does not exist.");
                }
                return wrapV6(mMajor, methods.operations().runServerAction(RecordStore.map(action[1]), store.mContext));
            }
            case "/web/menu/load":
                return kv("data", views.rootNode(views.visibleMenus(), false));
            case "/web/menu/get_user_roots": {
                List<Object> roots = new ArrayList<>();
                for (var menu : views.visibleMenus()) {
                    if (menu.get("parent_id") == null) {
                        roots.add(menu.get("id"));
                    }
                }
                return roots;
            }
            case "/web/menu/action": {
                long menu = RecordStore.id(params.get("menu_id"));
                var action = views.menuAction(menu);
                return kv("action", action == null ? new ArrayList<>() : RecordStore.wrap(list(menu, "tree_but_open", views.actionDict((Model) action[0], RecordStore.map(action[1])))));
            }
            case "/web/dataset/get":
                return methods.call(model, "read", list(params.get("ids"), params.get("fields")), new HashMap<>());
            case "/web/dataset/create":
                return kv("result", methods.call(model, "create", RecordStore.wrap(params.get("data")), new HashMap<>()));
            case "/web/dataset/call":
                return methods.call(model, (String) method, args, new HashMap<>());
            case "/web/session/sc_list":
                // Shortcuts are never stored, so this list is always empty.
                return new ArrayList<>();
            default: {
                // /web/dataset/call_kw and /web/dataset/call_kw/<model>/<method>
                String[] parts = path.split("/");
                model = model != null ? model : parts.length > 4 ? parts[4] : null;
                method = method != null ? method : parts.length > 5 ? parts[5] : null;
                if (model == null || method == null) {
                    throw new RpcError("TypeError", "call_kw needs a model and a method");
                }
                if (method.equals("oauth_token") && "openerp.enterprise.database".equals(store.canonical(model))) {
                    return oauthToken(store, args);
                }
                return methods.call(model, (String) method, args, kwargs);
            }
        }
    }

    /** Makes the store serve the session's user, with the user's context. */
    private RecordStore enter(Session session) {
        RecordStore store = mStores.get(session.mDatabase);
        // One store serves every session of its database, so its current user and context are
        // overwritten here for each call and stay valid only while the server's lock is held; the
        // real server builds a separate environment for each request.
        store.mUid = session.mUid;
        store.mContext = userContext(store);
        return store;
    }

    private Object authenticate(HttpExchange exchange, Map<String, Object> params) {
        String database = String.valueOf(params.get("db"));
        RecordStore store = mStores.get(database);
        if (store == null) {
            throw new RpcError("OperationalError", "FATAL:  database \"" + database + "\" does not exist");
        }
        for (var user : store.table(store.mModels.get("res.users")).values()) {
            if (user.get("login").equals(params.get("login")) && !Boolean.FALSE.equals(user.get("active"))
                    && user.get("password").equals(params.get("password"))) {
                return sessionInfo(newSession(exchange, database, user));
            }
        }
        throw new RpcError("AccessDenied", "Access Denied");
    }

    private String randomHex() {
        byte[] random = new byte[20];
        mRandom.nextBytes(random);
        StringBuilder id = new StringBuilder();
        for (byte b : random) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    /** Opens a session of the user in the database and hands its cookie to the client. */
    private Session newSession(HttpExchange exchange, String database, Map<String, Object> user) {
        Session session = new Session(randomHex(), database, (Long) user.get("id"));
        mSessions.put(session.mId, session);
        exchange.getResponseHeaders().add("Set-Cookie", "session_id=" + session.mId + "; Max-Age=7776000; HttpOnly; Path=/");
        user.put("login_date", RecordStore.now());
        return session;
    }

    /** openerp.enterprise.database.oauth_token(db_name): a token that signs the owner in to the instance. */
    private Map<String, Object> oauthToken(RecordStore store, List<Object> args) {
        Map<String, Object> instance = null;
        for (var row : store.table(store.mModels.get("openerp.enterprise.database")).values()) {
            if (!args.isEmpty() && row.get("db_name").equals(args.get(0)) && RecordStore.id(row.get("user_id")) == store.mUid) {
                instance = row;
            }
        }
        if (instance == null) {
            throw new RpcError("AccessError", "You are not allowed to access this database.");
        }
        String token = randomHex();
        mTokens.put(token, new Object[]{instance.get("db_name"), store.user().get("login"), instance.get("uuid"),
                System.currentTimeMillis() + 3600 * 1000L});
        return kv("access_token", token, "scope", "userinfo", "expires_in", 3600L);
    }

    /** GET /auth_oauth/signin?access_token&scope&state={"d": database, "c": client id}: opens a session, then /web. */
    private void oauthSignin(HttpExchange exchange, Map<String, String> query) throws IOException {
        synchronized (this) {
            Object[] token = mTokens.get(query.get("access_token"));
            Map<String, Object> user = null;
            try {
                JsonObject state = JsonParser.parseString(String.valueOf(query.get("state"))).getAsJsonObject();
                if (token != null && (Long) token[3] > System.currentTimeMillis() && token[0].equals(state.get("d").getAsString())
                        && token[2].equals(state.get("c").getAsString()) && mStores.containsKey(token[0])) {
                    RecordStore store = mStores.get(token[0]);
                    for (var candidate : store.table(store.mModels.get("res.users")).values()) {
                        if (candidate.get("login").equals(token[1]) && !Boolean.FALSE.equals(candidate.get("active"))) {
                            user = candidate;
                        }
                    }
                }
            } catch (RuntimeException e) {
                user = null;
            }
            if (user == null) {
                send(exchange, 403, "text/plain", "Access Denied");
                return;
            }
            newSession(exchange, (String) token[0], user);
        }
        exchange.getResponseHeaders().set("Location", getUrl() + "/web");
        send(exchange, 303, "text/html", "");
    }

    private Map<String, Object> userContext(RecordStore store) {
        var user = store.user();
        var context = kv("lang", user.get("lang") == null ? "en_US" : user.get("lang"),
                "tz", user.get("tz") == null ? false : user.get("tz"), "uid", store.mUid);
        if (mMajor >= 13) {
            context.put("allowed_company_ids", list(user.get("company_id")));
        }
        return context;
    }

    private Map<String, Object> sessionInfo(Session session) {
        RecordStore store = enter(session);
        var user = store.user();
        long uid = session.mUid;
        Long company = (Long) user.get("company_id");
        List<Object> allowed = new ArrayList<>();
        for (Long id : RecordStore.ids(user.get("company_ids"))) {
            allowed.add(list(id, store.displayName("res.company", id)));
        }
        var info = kv("uid", uid, "session_id", session.mId, "db", session.mDatabase, "username", user.get("login"),
                "name", store.displayName("res.users", uid), "partner_id", user.get("partner_id"),
                "partner_display_name", store.displayName("res.partner", (Long) user.get("partner_id")), "company_id", company,
                "user_context", userContext(store), "is_admin", store.hasGroup(uid, "base.group_erp_manager"),
                "is_system", store.hasGroup(uid, "base.group_system"), "is_superuser", uid == 1, "web.base.url", getUrl(),
                "user_companies", kv("current_company", list(company, store.displayName("res.company", company)), "allowed_companies", allowed),
                "home_action_id", false);
        info.putAll(versionInfo());
        return info;
    }

    private Map<String, Object> versionInfo() {
        String[] parts = mVersion.split("\\.");
        // The micro number is always 0 and the release level always final, whatever the version
        // string says: "16.0" gives [16, 0, 0, "final", 0, ""] and "9" gives [9, 0, 0, "final", 0,
        // ""].
        return kv("server_version", mVersion, "server_version_info", list(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0, 0, "final", 0, ""),
                "server_serie", mVersion, "protocol_version", 1);
    }

    private RecordStore storeFor(Session session) {
        return session == null ? mStores.values().iterator().next() : mStores.get(session.mDatabase);
    }

    private Object languages(Session session) {
        RecordStore store = storeFor(session);
        List<Object> languages = new ArrayList<>();
        for (var language : store.table(store.mModels.get("res.lang")).values()) {
            if (Boolean.TRUE.equals(language.get("active"))) {
                languages.add(list(language.get("code"), language.get("name")));
            }
        }
        return mMajor < 7 ? kv("lang_list", languages, "error", "") : languages;
    }

    /** {lang_parameters, modules: {module: {messages: [{id, string}]}}, multi_lang} from res.lang and data.json. */
    private Map<String, Object> translations(Session session, Map<String, Object> params) {
        RecordStore store = storeFor(session);
        String lang = params.get("lang") instanceof String ? (String) params.get("lang") : "en_US";
        Map<String, Object> parameters = new LinkedHashMap<>();
        long active = 0;
        for (var language : store.table(store.mModels.get("res.lang")).values()) {
            active += Boolean.TRUE.equals(language.get("active")) ? 1 : 0;
            if (lang.equals(language.get("code"))) {
                for (var key : new String[]{"code", "direction", "date_format", "time_format", "grouping", "decimal_point", "thousands_sep", "week_start"}) {
                    parameters.put(key, language.get(key) == null ? false : language.get(key));
                }
            }
        }
        var texts = RecordStore.map(RecordStore.Json.java(store.mRoot.getAsJsonObject("translations").get(lang)));
        Map<String, Object> modules = new LinkedHashMap<>();
        for (Object module : params.get("mods") instanceof List ? list(params.get("mods")) : new ArrayList<Object>(store.mModules)) {
            if (store.mModules.contains(String.valueOf(module))) {
                List<Object> messages = new ArrayList<>();
                for (var entry : RecordStore.map(texts.get(String.valueOf(module))).entrySet()) {
                    messages.add(kv("id", entry.getKey(), "string", entry.getValue()));
                }
                modules.put(String.valueOf(module), kv("messages", messages));
            }
        }
        return kv("lang_parameters", parameters, "modules", modules, "multi_lang", active > 1);
    }

    // ---------------------------------------------------------------------------------------------
    // Downloads and uploads

    private void download(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Object[] file;
        synchronized (this) {
            try {
                file = file(path, query, session(exchange, null, query));
            } catch (RpcError e) {
                file = new Object[]{e.mKind.equals("MissingError") ? 404 : 403, "text/plain", e.getMessage(), null};
            }
        }
        if (file == null) {
            send(exchange, 404, "text/html", "<h1>Not Found</h1><p>" + path + "</p>");
            return;
        }
        if (file[3] != null) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file[3] + "\"");
        }
        send(exchange, (Integer) file[0], (String) file[1], file[2]);
    }

    /** {status, content type, body, file name or null}, or null when the path is unknown. */
    private Object[] file(String path, Map<String, String> query, Session session) {
        String[] parts = path.split("/");
        if (path.equals("/web/binary/company_logo")) {
            RecordStore store = mStores.containsKey(query.get("dbname")) ? mStores.get(query.get("dbname")) : storeFor(session);
            long company = session == null ? 1 : RecordStore.id(store.row("res.users", session.mUid).get("company_id"));
            return image(store, binary(store, "res.company", company, "logo"));
        }
        if (parts.length > 3 && parts[2].equals("static")) {
            // Menu icons: /<module>/static/... as named by the menu's web_icon.
            RecordStore store = storeFor(session);
            for (var menu : store.table(store.mModels.get("ir.ui.menu")).values()) {
                if (path.substring(1).replaceFirst("/", ",").equals(menu.get("web_icon")) && menu.get("web_icon_data") != null) {
                    return image(store, Base64.getMimeDecoder().decode((String) menu.get("web_icon_data")));
                }
            }
            return null;
        }
        if (path.startsWith("/report/") && parts.length == 5) {
            return session == null ? new Object[]{403, "text/plain", "Session expired", null} : report(enter(session), parts[2], parts[3], parts[4]);
        }
        boolean image = path.equals("/web/binary/image") && mMajor < 13 || path.startsWith("/web/image") && mMajor >= 10;
        if (!image && !path.equals("/web/binary/saveas") && !path.equals("/mail/download_attachment") && !path.startsWith("/web/content")) {
            return null;
        }
        if (session == null) {
            return new Object[]{403, "text/plain", "Session expired", null};
        }
        RecordStore store = enter(session);
        if (path.equals("/mail/download_attachment")) {
            var message = store.existing(store.model("mail.message"), RecordStore.id(query.get("id")));
            long attachment = RecordStore.id(query.get("attachment_id"));
            if (!RecordStore.ids(message.get("attachment_ids")).contains(attachment)) {
                return new Object[]{404, "text/plain", "Attachment not found", null};
            }
            return attachment(store, attachment);
        }
        String model = query.get("model");
        String id = query.get("id");
        String field = query.getOrDefault("field", "datas");
        if ((path.startsWith("/web/image/") || path.startsWith("/web/content/")) && parts.length > 3) {
            // /web/image/<attachment id>[/<size>] or /web/image/<model>/<id>/<field>[/<size>]
            boolean byId = parts[3].matches("\\d+(-\\w+)?");
            model = byId ? "ir.attachment" : parts[3];
            id = byId ? parts[3].split("-")[0] : parts.length > 4 ? parts[4] : null;
            field = !byId && parts.length > 5 ? parts[5] : field;
        }
        if (model == null || id == null) {
            return new Object[]{404, "text/plain", "Missing model or id", null};
        }
        if (model.equals("ir.attachment") && field.equals("datas")) {
            Object[] file = attachment(store, RecordStore.id(id));
            return image ? new Object[]{200, file[1], file[2], null} : file;
        }
        Model target = store.model(model);
        byte[] bytes = binary(store, target.mName, RecordStore.id(id), field);
        if (image) {
            return image(store, bytes);
        }
        if (bytes == null) {
            return new Object[]{404, "text/plain", "No content", null};
        }
        String nameField = query.get("filename_field");
        Object name = nameField == null || !target.mFields.containsKey(nameField) ? null
                : store.get(target, store.existing(target, RecordStore.id(id)), nameField);
        String fileName = name == null ? target.mName + "-" + id + "-" + field : name.toString();
        return new Object[]{200, mimeType(bytes, fileName), bytes, fileName};
    }

    /** /report/<pdf|html|text>/<report_name>/<ids>: the records of the report's model rendered as a small document. */
    private static Object[] report(RecordStore store, String converter, String reportName, String ids) {
        Model reports = store.mModels.get("ir.actions.report");
        Map<String, Object> report = null;
        for (var row : store.table(reports).values()) {
            if (reportName.equals(row.get("report_name"))) {
                report = row;
            }
        }
        if (report == null) {
            return new Object[]{404, "text/plain", "Report not found: " + reportName, null};
        }
        Model target = store.model(RecordStore.str(report.get("model")));
        // No report template is rendered. Each line is a record's display name, taken after a read
        // check, and the PDF case writes a one-page file by hand with the title and names on one
        // line, unlike the real server's rendered documents.
        StringBuilder lines = new StringBuilder();
        for (String id : ids.split(",")) {
            store.check(target, "read", List.of(RecordStore.id(id)));
            lines.append(store.displayName(target, store.existing(target, RecordStore.id(id)))).append('\n');
        }
        String title = RecordStore.str(report.get("name"));
        switch (converter) {
            case "pdf": {
                String text = "BT /F1 12 Tf 72 720 Td (" + title + ": " + lines.toString().trim().replace("\n", ", ") + ") Tj ET";
                String body = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                        + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R >> endobj\n"
                        + "4 0 obj << /Length " + text.length() + " >> stream\n" + text + "\nendstream endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";
                return new Object[]{200, "application/pdf", body.getBytes(StandardCharsets.ISO_8859_1), title + ".pdf"};
            }
            case "html":
                return new Object[]{200, "text/html", "<html><body><h1>" + title + "</h1><pre>" + lines + "</pre></body></html>", null};
            case "text":
                return new Object[]{200, "text/plain", title + "\n" + lines, null};
            default:
                return new Object[]{404, "text/plain", "Unknown converter: " + converter, null};
        }
    }

    private static byte[] binary(RecordStore store, String canonical, long id, String field) {
        Model model = store.mModels.get(canonical);
        Object value = store.get(model, store.existing(model, id), store.field(model, field));
        return value == null ? null : Base64.getMimeDecoder().decode(value.toString());
    }

    private static Object[] attachment(RecordStore store, long id) {
        var row = store.existing(store.mModels.get("ir.attachment"), id);
        byte[] bytes = row.get("datas") == null ? new byte[0] : Base64.getMimeDecoder().decode((String) row.get("datas"));
        String name = RecordStore.str(row.get("name"));
        return new Object[]{200, row.get("mimetype") != null ? row.get("mimetype") : mimeType(bytes, name), bytes, name};
    }

    /** An image reply; an empty image field gives the placeholder image, as the server does. */
    private static Object[] image(RecordStore store, byte[] bytes) {
        byte[] body = bytes == null || bytes.length == 0 ? Base64.getDecoder().decode(store.mRoot.get("placeholder_image").getAsString()) : bytes;
        return new Object[]{200, mimeType(body, ""), body, null};
    }

    /**
     * Only the first four bytes are looked at, for PNG, JPEG, GIF and PDF signatures, plus a .txt
     * name; anything else is application/octet-stream, whereas the real server also guesses from
     * other signatures and file extensions.
     */
    private static String mimeType(byte[] bytes, String name) {
        String head = new String(bytes, 0, Math.min(4, bytes.length), StandardCharsets.ISO_8859_1);
        return head.startsWith("\u0089PNG") ? "image/png" : head.startsWith("\u00ff\u00d8") ? "image/jpeg" : head.startsWith("GIF")
                ? "image/gif" : head.startsWith("%PDF") ? "application/pdf" : name.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }

    /** /web/binary/upload_attachment: multipart model, id, ufile (and callback) to ir.attachment records. */
    private void upload(HttpExchange exchange, String path, String type, Map<String, String> query) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        if (!path.equals("/web/binary/upload_attachment")) {
            send(exchange, 404, "text/html", "<h1>Not Found</h1>");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        List<Object[]> files = new ArrayList<>();
        multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), fields, files);
        List<Object> created = new ArrayList<>();
        synchronized (this) {
            Session session = session(exchange, fields, query);
            if (session == null) {
                send(exchange, 403, "text/plain", "Session expired");
                return;
            }
            RecordStore store = enter(session);
            String model = fields.getOrDefault("model", "mail.compose.message");
            for (var file : files) {
                byte[] bytes = (byte[]) file[2];
                long id = store.create(store.mModels.get("ir.attachment"), kv("name", file[0], "datas", Base64.getEncoder().encodeToString(bytes),
                        "res_model", model, "res_id", RecordStore.id(fields.getOrDefault("id", "0")), "mimetype", file[1], "type", "binary"));
                created.add(kv("filename", file[0], "mimetype", file[1], "id", id, "size", (long) bytes.length));
            }
        }
        String callback = fields.get("callback");
        if (callback != null && !callback.isEmpty()) {
            // Before version 13 the reply is a script calling the page's callback with the JSON.
            send(exchange, 200, "text/html", "<script language=\"javascript\" type=\"text/javascript\">var win = window.top.window; win.jQuery(win).trigger("
                    + GSON.toJson(callback) + ", " + GSON.toJson(created) + ");</script>");
        } else {
            send(exchange, 200, "application/json", GSON.toJson(created));
        }
    }

    /** Splits a multipart/form-data body into plain fields and files {name, content type, bytes}. */
    private static void multipart(byte[] body, String boundary, Map<String, String> fields, List<Object[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String marker = "--" + boundary;
        for (int start = text.indexOf(marker), next; start >= 0; start = next) {
            next = text.indexOf(marker, start + marker.length());
            int headerEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = text.substring(start + marker.length() + 2, headerEnd);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = headers.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                String contentType = headers.matches("(?si).*content-type:\\s*([^\\r\\n]+).*")
                        ? headers.replaceFirst("(?si).*content-type:\\s*([^\\r\\n]+).*", "$1").trim() : "application/octet-stream";
                files.add(new Object[]{new String(headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1").getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8), contentType, content});
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }
}
