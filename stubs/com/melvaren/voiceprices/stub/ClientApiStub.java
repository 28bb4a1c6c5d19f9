/*
 * A stand-in for the remote client JSON API that MainActivity calls, not that server: it serves
 * /api/cliente/ on a loopback port for the tests and the start. Clients, passwords and menus are
 * held in memory, loaded from a JSON file keyed by user name, such as stubs/clientes.json:
 * {"user":{"password":"...","menus":[{"id":1,"nombre":"...","contenido":{"items":[...]}}]}}.
 * A session is a random token sent back in the gr_cliente cookie.
 */
package com.melvaren.voiceprices.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientApiStub {
    public JSONObject clients;
    private final Map<String, String> sessions = new HashMap<>();
    private final HttpServer server;

    /** Starts on a free loopback port with the clients of the given file. */
    public ClientApiStub(String file) throws IOException, JSONException {
        load(file);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/cliente/", this::handle);
        server.start();
    }

    public String base() { return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort(); }

    /** Replaces all clients and menus with those of the file and ends every session. */
    public synchronized void load(String file) throws IOException, JSONException {
        clients = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        sessions.clear();
    }

    private static class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            reply = answer(exchange);
        } catch (Refused refused) {
            status = refused.status;
            reply = new JSONObject(Map.of("error", refused.getMessage()));
        } catch (JSONException bad) {
            status = 400;
            reply = new JSONObject(Map.of("error", "Petición no válida."));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    private JSONObject answer(HttpExchange exchange) throws IOException, JSONException, Refused {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String token = cookie != null && cookie.startsWith("gr_cliente=") ? cookie.substring("gr_cliente=".length()) : "";
        if (method.equals("POST") && path.equals("/api/cliente/entrar")) {
            String user = body.optString("usuario");
            JSONObject client = clients.optJSONObject(user);
            if (client == null || !client.optString("password").equals(body.optString("password"))) throw new Refused(401, "Usuario o contraseña incorrectos.");
            token = UUID.randomUUID().toString();
            sessions.put(token, user);
            exchange.getResponseHeaders().add("Set-Cookie", "gr_cliente=" + token + "; Path=/; HttpOnly");
            return new JSONObject().put("ok", true);
        }
        if (method.equals("POST") && path.equals("/api/cliente/salir")) {
            sessions.remove(token);
            return new JSONObject().put("ok", true);
        }
        String user = sessions.get(token);
        if (user == null) throw new Refused(401, "Sesión no válida.");
        JSONArray menus = clients.getJSONObject(user).getJSONArray("menus");
        if (method.equals("GET") && path.equals("/api/cliente/menus")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < menus.length(); i++) list.put(new JSONObject().put("id", menus.getJSONObject(i).get("id")).put("nombre", menus.getJSONObject(i).get("nombre")));
            return new JSONObject().put("menus", list);
        }
        JSONObject menu = null;
        for (int i = 0; i < menus.length(); i++) if (path.equals("/api/cliente/menus/" + menus.getJSONObject(i).get("id"))) menu = menus.getJSONObject(i);
        if (menu == null) throw new Refused(404, "Menú no encontrado.");
        if (method.equals("GET")) return new JSONObject().put("menu", menu);
        if (!method.equals("PUT")) throw new Refused(405, "Método no permitido.");
        // Every change is checked before any is applied, so a refused request changes nothing.
        JSONArray items = menu.getJSONObject("contenido").getJSONArray("items"), changes = body.getJSONArray("changes");
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i), item = items.optJSONObject(change.getInt("index"));
            String text = change.getString("text");
            if (item == null || !"text".equals(item.optString("type")) || !item.optBoolean("precio_editable", false)) throw new Refused(403, "Ese elemento no es un precio editable.");
            if (text.isEmpty() || text.length() > 300) throw new Refused(400, "El texto debe tener de 1 a 300 caracteres.");
        }
        for (int i = 0; i < changes.length(); i++) items.getJSONObject(changes.getJSONObject(i).getInt("index")).put("text", changes.getJSONObject(i).getString("text"));
        return new JSONObject().put("ok", true);
    }
}
