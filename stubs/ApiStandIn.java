/*
 * An in-process HTTP server on a free loopback port. Each request body is parsed as a form and
 * recorded in requests. The last path segment picks a handler that edits the settings array, the
 * stored map, pin or password, all under a lock on this object. start must run before any request
 * and returns the base url; stop ends the server without delay.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the reseller's API server, which is not part of this project. It listens on
 * loopback, keeps its state in memory and starts from the settings array in stubs/settings.json,
 * with the PIN "1234" and the password "rahasia". Endpoints, by the last part of the path:
 * "get" (settings changes), "update-security", "update-pin" and "change-password".
 */
public class ApiStandIn {
    static final List<String> PIN_SWITCHES = Arrays.asList("pref_use_pin_trx", "pref_use_pin_app");
    static final List<String> OTP_CHANNELS = Arrays.asList("email", "sms", "none");

    public final JSONArray settings;
    /** Every request's form fields, in order. */
    public final List<Map<String, String>> requests = new ArrayList<>();
    /** The PIN switches and the security fields as last stored. */
    public final Map<String, String> stored = new HashMap<>();
    public String pin = "1234";
    public String password = "rahasia";
    private HttpServer server;

    public ApiStandIn(String settingsFile) throws IOException, JSONException {
        settings = new JSONArray(new String(Files.readAllBytes(Paths.get(settingsFile)), StandardCharsets.UTF_8));
    }

    /**
     * Listens on a free loopback port.
     *
     * @return The API base, to which the endpoint name is appended.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer;
            synchronized (this) {
                requests.add(form);
                answer = answer(path.substring(path.lastIndexOf('/') + 1), form).toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer.length == 0 ? 404 : 200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** An empty answer is a 404. */
    private Object answer(String endpoint, Map<String, String> form) {
        try {
            switch (endpoint) {
                case "get": return set(form);
                case "update-security": return updateSecurity(form);
                case "update-pin": return change(form, "pin", "new_pin", true);
                case "change-password": return change(form, "password", "new_password", false);
                default: return "";
            }
        } catch (JSONException e) {
            return failure(e.getMessage());
        }
    }

    private JSONObject set(Map<String, String> form) throws JSONException {
        String key = form.get("requests[settings][key]");
        String value = form.get("requests[settings][value]");
        if (!"set".equals(form.get("requests[settings][action]")) || key == null || value == null) {
            return failure("Permintaan tidak dapat dibaca");
        }
        JSONObject item = find(key);
        JSONObject result = new JSONObject();
        if (item == null && !PIN_SWITCHES.contains(key)) {
            result.put("success", false).put("message", "Pengaturan " + key + " tidak dikenal");
        } else if ((item == null || item.optBoolean("pinVerification")) && !pin.equals(form.get("requests[settings][pin]"))) {
            result.put("success", false).put("message", "PIN salah");
        } else {
            if (item == null) {
                stored.put(key, value);
            } else {
                boolean twoState = item.getString("type").equals("switch") || item.getString("type").equals("checkbox");
                item.put("defaultValue", twoState ? (Object) Boolean.parseBoolean(value) : value);
            }
            result.put("success", true).put("message", "Pengaturan disimpan");
            if ("1".equals(form.get("requests[settings][refresh]"))) {
                result.put("results", settings);
            }
        }
        return new JSONObject().put("success", true).put("settings", result);
    }

    private JSONObject find(String key) throws JSONException {
        for (int i = 0; i < settings.length(); i++) {
            JSONArray items = settings.get(i) instanceof JSONObject ? settings.getJSONObject(i).getJSONArray("items") : new JSONArray();
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).getString("key").equals(key)) {
                    return items.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private JSONObject updateSecurity(Map<String, String> form) throws JSONException {
        if (!OTP_CHANNELS.contains(form.get("otp"))) {
            return failure("Saluran OTP tidak dikenal");
        }
        for (String field : Arrays.asList("otp", "login_notify", "password_verify")) {
            stored.put(field, form.get(field));
        }
        return new JSONObject().put("success", true);
    }

    /** Changes the PIN or the password when the current one is given right. */
    private JSONObject change(Map<String, String> form, String currentField, String newField, boolean isPin) throws JSONException {
        String current = isPin ? pin : password;
        String next = form.get(newField);
        if (!current.equals(form.get(currentField))) {
            return failure(isPin ? "PIN lama salah" : "Kata sandi lama salah");
        }
        if (next == null || next.isEmpty()) {
            return failure(isPin ? "PIN baru kosong" : "Kata sandi baru kosong");
        }
        if (isPin) {
            pin = next;
        } else {
            password = next;
        }
        return new JSONObject().put("success", true).put("message", isPin ? "PIN berhasil diubah" : "Kata sandi berhasil diubah");
    }

    private static JSONObject failure(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
