// Stand-in for the API servers the app calls (proximity model lookup, terminal lookup, the
// auto-detection action), which are the maker's and cannot be reached: a small HTTP server that
// answers those three routes from the data files models.json and terminals.json. Routes are
// matched on the path's end, so any host in the app's URLs can be pointed here.
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ApiStubServer {

    private static final String PATH_USE_IR = "/resource/rest/api/useIr";
    private static final String PATH_TERMINALS = "/tis/api/rest/client/terminal/terminals/";
    private static final String PATH_AUTO_DETECT_ACTION = "/admin/idcard/autoDetectAction";

    private final HttpServer mServer;
    // Build.MODEL -> whether the model uses the proximity sensor.
    private final JsonObject mModels;
    // Terminal id -> {"serviceName","id","name","type"}.
    private final Map<String, JsonObject> mTerminals = new HashMap<>();

    private ApiStubServer(int port, File dataDir) throws IOException {
        mModels = readJson(new File(dataDir, "models.json")).getAsJsonObject();

        JsonArray list = readJson(new File(dataDir, "terminals.json")).getAsJsonObject().getAsJsonArray("list");
        for (JsonElement element : list) {
            JsonObject terminal = element.getAsJsonObject();
            mTerminals.put(terminal.get("id").getAsString(), terminal);
        }

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static ApiStubServer start(int port, File dataDir) throws IOException {
        ApiStubServer server = new ApiStubServer(port, dataDir);
        server.mServer.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();

            if (method.equals("GET") && path.endsWith(PATH_USE_IR)) {
                send(exchange, 200, useIr(exchange.getRequestURI().getRawQuery()));
            } else if (method.equals("GET") && path.contains(PATH_TERMINALS)) {
                String rawList = path.substring(path.indexOf(PATH_TERMINALS) + PATH_TERMINALS.length());
                send(exchange, 200, terminals(URLDecoder.decode(rawList, StandardCharsets.UTF_8)));
            } else if (method.equals("POST") && path.endsWith(PATH_AUTO_DETECT_ACTION)) {
                send(exchange, 200, autoDetectAction(readForm(exchange.getRequestBody())));
            } else {
                send(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            // A body that is not the expected JSON.
            send(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    // GET .../useIr?model=M -> {"result": true|false}; an unknown model is false.
    private String useIr(String rawQuery) {
        String model = parseForm(rawQuery).get("model");
        boolean result = model != null && mModels.has(model) && mModels.get(model).getAsBoolean();

        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        return answer.toString();
    }

    // {"list":[{"serviceName","id"},...]} -> {"list":[{"serviceName","id","name","type"},...]} for
    // the ids that terminals.json knows.
    private String terminals(String requestJson) {
        JsonArray requested = JsonParser.parseString(requestJson).getAsJsonObject().getAsJsonArray("list");

        JsonArray found = new JsonArray();
        for (JsonElement element : requested) {
            JsonObject terminal = mTerminals.get(element.getAsJsonObject().get("id").getAsString());
            if (terminal != null) {
                found.add(terminal.deepCopy());
            }
        }

        JsonObject answer = new JsonObject();
        answer.add("list", found);
        return answer.toString();
    }

    // Form ap_id, user_id, mobileOS -> {"result":"true"} for a known terminal and a user id.
    private String autoDetectAction(Map<String, String> form) {
        String apId = form.get("ap_id");
        String userId = form.get("user_id");
        boolean result = apId != null && mTerminals.containsKey(apId) && userId != null && !userId.isEmpty();

        JsonObject answer = new JsonObject();
        answer.addProperty("result", String.valueOf(result));
        return answer.toString();
    }

    private static Map<String, String> readForm(InputStream body) throws IOException {
        return parseForm(new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }

    // "a=1&b=2" (URL-encoded) -> {a=1, b=2}
    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonElement readJson(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /**
     * args: [port (default 8765)] [data dir (default stubs/data)]
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");

        ApiStubServer server = start(port, dataDir);
        System.out.println(server.baseUrl());
    }
}
