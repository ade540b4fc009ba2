/*
 * Stand-in for the app's API server (its host can't be had here), on the JDK's own HTTP server on
 * a free loopback port. It answers the /app/... requests in the shapes the app reads, from the data
 * in stubs/server/api-data.json, serves the images under stubs/server/img, and records what it was
 * sent. start() points the app at it through the postbox.api.host system property.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    private static final Path HOME = Paths.get("stubs", "server");

    /** What the server answers from; a run may change it. */
    public final JSONObject data;
    /** Each request's path and form fields, in the order they came. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The last registration of each deviceId. */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    /** The seq of each read receipt. */
    public final List<String> readReceipts = Collections.synchronizedList(new ArrayList<String>());
    /** Paths answered with a 302 to the given Location instead. */
    public final Map<String, String> redirects = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final String url;

    private ApiServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(HOME.resolve("api-data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
    }

    public static ApiServer start() throws IOException, JSONException {
        ApiServer api = new ApiServer();
        api.server.start();
        System.setProperty("postbox.api.host", api.url);
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /** The fields of the last request to path, or null. */
    public Map<String, String> last(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (path.equals(requests.get(i).get("path"))) {
                    return requests.get(i);
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=UTF-8";
        try {
            if (redirects.containsKey(path)) {
                exchange.getResponseHeaders().set("Location", redirects.get(path));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            if (path.startsWith("/img/")) {
                body = Files.readAllBytes(HOME.resolve(path.substring(1)));
                type = "image/png";
            } else {
                Map<String, String> params = form(exchange.getRequestBody());
                params.put("path", path);
                requests.add(params);
                body = answer(path, params).toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
        } catch (Exception e) {
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.startsWith("/img/") ? 404 : 500, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The app writes its fields as percent-encoded key=value pairs joined by '&'. */
    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> params = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8.name()).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].length() > 0) {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private JSONObject answer(String path, Map<String, String> params) throws JSONException {
        JSONObject res = new JSONObject().put("resultCode", 1);
        switch (path) {
            case "/app/splash/selectSplashImgPath.do":
                return res.put("imgPath", url + data.getString("splashImgPath"));
            case "/app/version/appVersionSearch.do":
                return res.put("version", data.getString("version")).put("forceUpdate", data.getString("forceUpdate"));
            case "/app/quickMenu/selectQuickMenu.do":
                JSONArray menus = new JSONArray(data.getJSONArray("quickmenu").toString());
                for (int i = 0; i < menus.length(); i++) {
                    JSONObject menu = menus.getJSONObject(i);
                    menu.put("imgA", url + menu.getString("imgA"));
                }
                return res.put("quickmenu", menus);
            case "/app/popup/appPopupSearch.do":
                JSONObject popup = data.getJSONObject("popup");
                return res.put("flag", popup.getInt("flag"))
                        .put("imgPath", url + popup.getString("imgPath"))
                        .put("cntn", popup.getString("cntn"));
            case "/app/user/appUserRegister.do":
                registrations.put(params.get("deviceId"), params);
                return res;
            case "/app/qrLogin/qrLogin.do":
                return res.put("loginResult", qrLogin(params) ? 1 : 0);
            case "/app/push/userCheckYn.do":
                readReceipts.add(params.get("seq"));
                return res;
            default:
                return new JSONObject().put("resultCode", 0);
        }
    }

    /** A waiting login is used up when its machine, code and login id all match. */
    private synchronized boolean qrLogin(Map<String, String> params) throws JSONException {
        JSONArray waiting = data.getJSONArray("qrLogins");
        for (int i = 0; i < waiting.length(); i++) {
            JSONObject login = waiting.getJSONObject(i);
            if (login.getString("machineNum").equals(params.get("machineNum"))
                    && login.getString("loginCode").equals(params.get("loginCode"))
                    && login.getString("loginId").equals(params.get("loginId"))) {
                waiting.remove(i);
                return true;
            }
        }
        return false;
    }
}
