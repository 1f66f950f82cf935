/*
 * Stand-in helpers: read a JSON request body and send a JSON answer.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A blank request body becomes an empty JSONObject rather than a parse error.
 */
final class Http {
    static JSONObject body(HttpExchange x) throws Exception {
        String s = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return s.isBlank() ? new JSONObject() : new JSONObject(s);
    }

    static void send(HttpExchange x, int code, JSONObject answer) throws java.io.IOException {
        byte[] b = answer.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }
}
