/*
 * Licence server stand-in: a small HTTP server on 127.0.0.1 that stands in for the licence server
 * the app's licence client calls (the EDD-style client in enterprise/edd).
 * It answers every call with a refusal in the shape that client parses, and never grants a licence,
 * a trial, a product id or an update:
 *  - GET  ...?edd_action=check_license|activate_license|deactivate_license|<any>  (EDD style)
 *         {"success":false,"license":"invalid"|"failed","error":...}
 *  - GET  ...?edd_action=get_version  {"new_version":"","stable_version":"","msg":...}, no download link
 *  - POST .../wp-json/<app>/v1/products  {"products":[]}: no product id for the package
 * Start it with  java stubs.licenceserver.LicenceServer [port]  or in-process with LicenceServer.start(0).
 * Test support only: it is not the real licence server.
 */
package stubs.licenceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LicenceServer {

    private final HttpServer mHttp;
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<>());

    private LicenceServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static LicenceServer start(int port) throws IOException {
        return new LicenceServer(port);
    }

    public static void main(String[] args) throws IOException {
        LicenceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8070);
        System.out.println("Licence server stand-in on " + server.getUrl() + ": every licence, trial, product and version call is refused");
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        mHttp.stop(0);
    }

    /** The calls answered so far, as "METHOD path?query", oldest first. */
    public List<String> getCalls() {
        return new ArrayList<>(mCalls);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            mCalls.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            String action = query(query).get("edd_action");
            String body;
            int status = 200;
            if (action != null) {
                body = edd(action, query(query));
            } else if (path.matches(".*/wp-json/[^/]+/v1/products")) {
                body = "{\"products\":[],\"message\":\"No product is registered for this package.\"}";
            } else {
                status = 404;
                body = "{\"success\":false,\"error\":\"not_found\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static String text(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** EDD-style replies: the licence is never valid, never activated and never gives a download. */
    private static String edd(String action, Map<String, String> params) {
        String itemId = params.getOrDefault("item_id", "0").matches("\\d+") ? params.get("item_id") : "0";
        if (action.equals("get_version")) {
            return "{\"new_version\":\"\",\"stable_version\":\"\",\"name\":\"\",\"slug\":\"\",\"url\":\"\",\"homepage\":\"\","
                    + "\"msg\":\"No valid license key was given, so no version is offered.\"}";
        }
        String license = action.equals("deactivate_license") ? "failed" : "invalid";
        String error = action.equals("check_license") ? "invalid" : "missing";
        return "{\"success\":false,\"license\":" + text(license) + ",\"item_id\":" + itemId + ",\"item_name\":\"\",\"expires\":\"\","
                + "\"payment_id\":0,\"customer_name\":\"\",\"customer_email\":\"\",\"license_limit\":0,\"site_count\":0,"
                + "\"activations_left\":0,\"checksum\":\"\",\"error\":" + text(error) + "}";
    }
}
