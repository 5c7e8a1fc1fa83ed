// Stand-in for the scan system (imaging system) of bank receipts: a small HTTP server on 127.0.0.1, started by the host
// runner when its data holds "scan": {"port", "clients": [{"clientId", "secret"}], "images": {fileId: content}}. It
// issues a token for a token request whose signature (MD5 of client id, secret and timestamp) checks out, and with a
// valid token serves the scanning page address of the token's user and the stored images.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Keeps at most one server in a static field, because start stops any earlier one before binding
 * the port. Each request first collapses repeated slashes and looks up its access_token, so the
 * token path answers without a token while every other path needs one. Tokens map to the phone
 * number given at login and live in the instance, so a restart drops them. Unknown paths and
 * unknown image ids get a 404 with no body.
 */
public class ScanServer {
    private static HttpServer server;

    private final Map<String, String> secrets = new HashMap<>();
    private final JSONObject images;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final String address;

    private ScanServer(JSONObject config) {
        config.getJSONArray("clients").forEach(c -> secrets.put(((JSONObject) c).getString("clientId"), ((JSONObject) c).getString("secret")));
        images = config.getJSONObject("images") == null ? new JSONObject() : config.getJSONObject("images");
        address = "http://127.0.0.1:" + config.getIntValue("port") + "/";
    }

    /** Starts the server of the data's scan system, in place of one started before; returns its address. */
    public static synchronized String start(JSONObject config) throws IOException {
        stop();
        ScanServer scan = new ScanServer(config);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", config.getIntValue("port")), 0);
        server.createContext("/", scan::handle);
        server.start();
        return scan.address;
    }

    /** Stops the server, if one runs. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        String phone = tokens.get(String.valueOf(query.get("access_token")));
        if (path.equals("/archivebase/scan/login/token")) {
            reply(exchange, login(JSON.parseObject(read(exchange.getRequestBody()))));
        } else if (phone == null) {
            reply(exchange, error("4001", "invalid access token"));
        } else if (path.equals("/imgsys/bill/erp/bankReceipt/bankReceiptPageUrl")) {
            reply(exchange, ok("bankReceiptPageUrl", address + "imgsys/scan/bankReceipt?phone=" + phone));
        } else if (path.equals("/imgsys/bill/erp/bankReceipt/view") && images.containsKey(query.get("fileId"))) {
            send(exchange, 200, images.getString(query.get("fileId")).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private JSONObject login(JSONObject request) {
        String secret = secrets.get(request.getString("clientId"));
        if (secret == null || !DigestUtils.md5Hex(request.getString("clientId") + secret + request.getLong("timestamp"))
                .equals(request.getString("sign"))) {
            return error("1001", "wrong client or signature");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, String.valueOf(request.getString("fphoneNumber")));
        return ok("accessToken", token);
    }

    private static JSONObject ok(String key, String value) {
        return new JSONObject().fluentPut("errcode", "0000").fluentPut("data", new JSONObject().fluentPut(key, value));
    }

    private static JSONObject error(String code, String description) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("description", description);
    }

    /** The stream's content as UTF-8 text. */
    static String read(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        for (int len = in.read(buff); len != -1; len = in.read(buff)) {
            bytes.write(buff, 0, len);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, JSONObject body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
