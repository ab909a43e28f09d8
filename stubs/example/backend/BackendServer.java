// Stand-in for the app's REST backend (https://backend.example, not reachable): an HTTP server on 127.0.0.1 that does
// each endpoint's work from its input and its own memory. The SMS codes are printed instead of texted; the receipt
// check, like a licence server with no key to trust a purchase here, always refuses.
package example.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private volatile String version = "3.6.3";

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) backend.setVersion(args[1]);
        System.out.println(backend.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The fields (a JSON body under "body") received by an endpoint, e.g. "/User/sendImOk", one map per call. */
    public List<Map<String, String>> getReceived(String path) {
        return received.getOrDefault(path, List.of());
    }

    /** The code last "texted" for an auth token, as its owner would read it off the phone. */
    public String getSmsCode(String authToken) {
        return smsCodes.get(authToken);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = parseForm(exchange.getRequestURI().getRawQuery());
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded"))
            fields.putAll(parseForm(body));
        else if (!body.isEmpty()) fields.put("body", body);
        received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(fields);
        int status = 200;
        Object answer;
        switch (path) {
            case "/":
                answer = "OK";
                break;
            case "/Application/getVersion":
                JsonObject appVersion = envelope(200, null);
                appVersion.addProperty("version", version);
                answer = appVersion;
                break;
            case "/User/sendSMS":
                answer = sendSms(fields.get("auth_token"));
                break;
            case "/User/verifySMS":
                answer = verifySms(fields.get("auth_token"), fields.get("verify_number"));
                break;
            case "/ServiceSubscription/validateReceipt":
                answer = validateReceipt(body);
                if (answer == null) {
                    status = 400;
                    answer = envelope(1000, "Malformed receipt");
                }
                break;
            case "/SafeList/escalatedAlarm":
            case "/User/sendImOk":
            case "/User/sendMessageSafeList":
            case "/User/notifySafeListFavorites":
            case "/Application/logBatteryLevel":
            case "/User/accountUpdate":
                answer = envelope(200, null);
                break;
            default:
                status = 404;
                answer = "Not found";
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof JsonObject ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject sendSms(String authToken) {
        if (authToken == null || authToken.isEmpty()) return envelope(101, "auth_token missing");
        String code = String.valueOf(1000 + random.nextInt(999000));
        smsCodes.put(authToken, code);
        System.out.println("BackendServer: SMS code for " + authToken + ": " + code);
        return envelope(200, null);
    }

    private JsonObject verifySms(String authToken, String code) {
        if (authToken == null || authToken.isEmpty()) return envelope(101, "auth_token missing");
        if (!smsCodes.remove(authToken, code)) return envelope(103, "Wrong verification code");
        return envelope(200, null);
    }

    /** A well-formed receipt gets {valid false} and no purchase records; a malformed one gets null. */
    private static JsonObject validateReceipt(String body) {
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            JsonObject data = request.getAsJsonObject("data");
            if (data == null || !data.has("productId") || !data.has("purchaseToken") || !request.has("signature") || !request.has("user_id"))
                return null;
        } catch (RuntimeException e) {
            return null;
        }
        JsonObject result = new JsonObject();
        result.addProperty("valid", false);
        result.addProperty("isCanceled", false);
        result.addProperty("isExpired", false);
        result.add("purchaseData", new JsonArray());
        return result;
    }

    private static JsonObject envelope(int code, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("status", code == 200);
        response.addProperty("code", code);
        if (message != null) {
            JsonObject error = new JsonObject();
            error.addProperty("message", message);
            response.add("error_data", error);
        }
        return response;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null || form.isEmpty()) return fields;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
