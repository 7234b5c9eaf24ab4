// Stand-in for the website (https://site.example), which cannot be reached here: a small HTTPS server for
// the calls the app makes. Accounts are found by their session cookie; chats, messages and
// notifications are kept in memory and added by the caller; device registrations are recorded. The
// hosts file and trust store that point site.example at it are set up by pom.xml (see README).
package example.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one HTTPS server per process, and later start calls clear and reuse it, so every test sees
 * an empty site. handle routes each request by path. /notifications redirects to /login without a
 * session and otherwise renders the account's notifications newest first. /api picks its call by
 * query key: the owner lookup and device registration run even without a session, while chats and
 * unread counts answer 401 without one. Any exception inside handle becomes a 500.
 */
public final class SiteServer {
    public static final String SESSION = "session";
    private static SiteServer running;
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<JSONObject> devices = new ArrayList<>();
    /** While set, /notifications comes without its list, as after a change of the page's layout. */
    public volatile boolean listMissing;

    private static final class Account {
        final String id;
        final Map<String, JSONObject> chats = new LinkedHashMap<>();
        final List<String[]> notifications = new ArrayList<>();
        Account(String id) { this.id = id; }
    }

    private SiteServer() {}

    /**
     * Starts the server on 127.0.0.1:443 with the key in the keystore named by the system property
     * test.keystore (PKCS12, password changeit), once per process; later calls return it emptied.
     */
    public static synchronized SiteServer start() throws Exception {
        if (running != null) { running.reset(); return running; }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("test.keystore"))) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        SiteServer site = new SiteServer();
        server.createContext("/", site::handle);
        server.setExecutor(Executors.newCachedThreadPool(work -> { Thread t = new Thread(work, "site-stand-in"); t.setDaemon(true); return t; }));
        server.start();
        return running = site;
    }

    public synchronized void reset() { sessions.clear(); devices.clear(); listMissing = false; }

    /** Signs the account in under the session cookie value. */
    public synchronized void signIn(String session, String account) { sessions.put(session, new Account(account)); }

    /** Adds a message to a chat of the session's account; type is "received" or "sent". */
    public synchronized void addMessage(String session, String chat, String chatName, long id, String type, String text) {
        JSONObject entry = sessions.get(session).chats.computeIfAbsent(chat, key -> new JSONObject());
        try {
            if (!entry.has("id")) entry.put("id", chat).put("chat", new JSONObject().put("name", chatName)).put("messages", new JSONArray());
            entry.getJSONArray("messages").put(new JSONObject().put("id", id).put("type", type).put("message", text));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Adds an unread notification: actor (id and name) did text; post is the /feed/ path it
     * links to, or null for a follow.
     */
    public synchronized void addNotification(String session, String id, String actorId, String actor, String text, String post) {
        sessions.get(session).notifications.add(new String[]{id, actorId, actor, text, post, "unread"});
    }

    public synchronized void readAll(String session) { for (String[] n : sessions.get(session).notifications) n[5] = "read"; }

    public synchronized List<JSONObject> devices() { return new ArrayList<>(devices); }

    private synchronized Account account(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && SESSION.equals(pair[0])) return sessions.get(pair[1]);
        }
        return null;
    }

    private static String html(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Account account = account(exchange);
            String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
            if ("/notifications".equals(path)) {
                if (account == null) { exchange.getResponseHeaders().add("Location", "/login"); send(exchange, 302, "text/html", ""); return; }
                StringBuilder page = new StringBuilder("<!doctype html><html><body><div id=\"" + (listMissing ? "feed" : "notificationsList") + "\">");
                synchronized (this) {
                    for (int i = account.notifications.size() - 1; i >= 0; i--) {
                        String[] n = account.notifications.get(i);
                        page.append("<div class=\"notification-item").append("unread".equals(n[5]) ? " unread-notification" : "")
                                .append("\" data-id=\"").append(html(n[0])).append("\"><img src=\"/uploads/avatar-").append(html(n[1]))
                                .append(".png\" onerror=\"this.src='/seed/").append(html(n[1])).append(".png'\"><div class=\"info\"><div class=\"name\">")
                                .append(html(n[2])).append(" <span style=\"font-size:0.7rem\">").append(html(n[3])).append("</span></div></div>");
                        if (n[4] != null) page.append("<div class=\"notif-post-link\" onclick=\"location.href='").append(html(n[4])).append("'\">View</div>");
                        page.append("</div>");
                    }
                }
                send(exchange, 200, "text/html; charset=utf-8", page.append("</div></body></html>").toString());
                return;
            }
            if (!"/api".equals(path) || query == null) { send(exchange, 404, "text/plain", "Not found"); return; }
            Map<String, String> params = new HashMap<>();
            for (String part : query.split("&")) {
                String[] pair = part.split("=", 2);
                params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            JSONObject answer = new JSONObject();
            if (params.containsKey("android_push_owner")) {
                answer.put("owner", account == null ? "" : account.id);
            } else if (params.containsKey("android_push_device") && "POST".equals(exchange.getRequestMethod())) {
                JSONObject device = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (account == null || !account.id.equals(device.optString("expected_owner"))) {
                    send(exchange, 403, "application/json", "{\"success\":false,\"error\":\"Account mismatch\"}");
                    return;
                }
                synchronized (this) { devices.add(device.put("owner", account.id)); }
                answer.put("success", true);
            } else if (account == null) {
                send(exchange, 401, "application/json", "{\"success\":false,\"error\":\"Not signed in\"}");
                return;
            } else if (params.containsKey("get_all_chats_for_cache")) {
                JSONArray chats = new JSONArray();
                synchronized (this) { for (JSONObject chat : account.chats.values()) chats.put(new JSONObject(chat.toString())); }
                answer.put("success", true).put("chats", chats);
            } else if (params.containsKey("get_unread_notification_count")) {
                int count = 0;
                synchronized (this) { for (String[] n : account.notifications) if ("unread".equals(n[5])) count++; }
                answer.put("success", true).put("count", count);
            } else {
                send(exchange, 400, "application/json", "{\"success\":false,\"error\":\"Unknown call\"}");
                return;
            }
            send(exchange, 200, "application/json", answer.toString());
        } catch (Exception e) {
            send(exchange, 500, "text/plain", "Server error");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { if (bytes.length > 0) out.write(bytes); }
    }
}
