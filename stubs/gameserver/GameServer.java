// Stand-in for the game's own server (accounts, orders, payment verify, error reports, analytics log; not to be had here): a small HTTP server on 127.0.0.1 keeping its state in memory.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Endpoints: the account API under /api/&lt;method&gt; (form fields in the body or the query),
 * GET /api/chargeSubmit2 (order submit), POST /v2/ipn?ngame_type=googleplay|samsung (payment
 * verify), POST /api/sdkError (JSON error report), POST /mobile_log.php (URL-encoded JSON, then
 * "&amp;sign=..."). Every other path is 404. All replies are computed from what was sent before.
 */
public class GameServer {

    /** One player account; a guest is an account first made for a device id. */
    private static class Account {
        String id;
        boolean guest;
        String username;
        String password;
        String email;
        String facebookUser;
        String googleUser;
        /** Game account name a guest logged in to with its token (game321Login_v2 with ntoken). */
        String boundNgames;
    }

    private static class Order {
        String id;
        Map<String, String> params;
        boolean paid;
        String purchase;
    }

    private final HttpServer server;
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, Account> guestsByImei = new HashMap<>();
    private final Map<String, Account> accountsByName = new HashMap<>();
    private final Map<String, Account> accountsByFacebook = new HashMap<>();
    private final Map<String, Account> accountsByGoogle = new HashMap<>();
    /** Facebook user last sent with each Facebook access token. */
    private final Map<String, String> facebookUserByToken = new HashMap<>();
    /** Invited Facebook ids per account id + "|" + event id. */
    private final Map<String, Set<String>> invites = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<String> analyticsLog = new ArrayList<>();
    private final List<String> errorReports = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private int nextAccountId = 100001;
    private int nextOrderId = 1;

    private GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static GameServer start(int port) {
        try {
            GameServer gameServer = new GameServer(port);
            gameServer.server.start();
            return gameServer;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the game server on port " + port, e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        GameServer gameServer = start(port);
        System.out.println(gameServer.getBaseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Each analytics upload, as the JSON it carried. */
    public synchronized List<String> getAnalyticsLog() {
        return new ArrayList<>(analyticsLog);
    }

    /** Each error report body (JSON). */
    public synchronized List<String> getErrorReports() {
        return new ArrayList<>(errorReports);
    }

    /** Each request as "METHOD path?query body" (no "?query" or " body" when empty), in arrival order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = readBody(exchange.getRequestBody());
            String reply;
            int status = 200;
            synchronized (this) {
                requests.add(method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
                Map<String, String> params = parseForm(query);
                if (path.equals("/mobile_log.php")) {
                    int sign = body.indexOf("&sign=");
                    analyticsLog.add(URLDecoder.decode(sign >= 0 ? body.substring(0, sign) : body, StandardCharsets.UTF_8));
                    reply = "{\"ret\":0}";
                } else if (path.equals("/api/sdkError")) {
                    errorReports.add(body);
                    reply = "{\"ret\":0}";
                } else if (path.equals("/api/chargeSubmit2")) {
                    reply = chargeSubmit(params);
                } else if (path.equals("/v2/ipn")) {
                    reply = verifyPayment(params.get("ngame_type"), parseForm(body));
                } else if (path.startsWith("/api/")) {
                    params.putAll(parseForm(body));
                    reply = accountApi(path.substring("/api/".length()), params);
                } else {
                    reply = null;
                }
                if (reply == null) {
                    status = 404;
                    reply = "not found";
                }
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    /** The account API; null for an unknown method. */
    private String accountApi(String method, Map<String, String> p) {
        switch (method) {
            case "getGuestId": {
                String imei = p.get("imei");
                if (isEmpty(imei)) {
                    return fail(1, "imei is required");
                }
                Account guest = guestsByImei.get(imei);
                if (guest == null) {
                    guest = newAccount();
                    guest.guest = true;
                    guestsByImei.put(imei, guest);
                }
                return "{\"ret\":0,\"data\":" + q(guest.id) + ",\"token\":" + q(newToken(guest)) + "}";
            }
            case "token_v2": {
                Account account = accountsByToken.get(nonNull(p.get("token")));
                if (account == null) {
                    return fail(4, "invalid token");
                }
                return "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"id\":" + q(account.id) + ",\"token\":" + q(p.get("token"))
                        + ",\"guest\":" + q(account.guest ? "1" : "0") + "}}";
            }
            case "checkGuestIdBinding_v2": {
                Account account = accountsByToken.get(nonNull(p.get("ntoken")));
                if (account == null) {
                    return fail(4, "invalid token");
                }
                List<String> bound = new ArrayList<>();
                if (account.guest) {
                    bound.add("\"guest\":{\"name\":" + q(account.id) + "}");
                }
                if (account.facebookUser != null) {
                    bound.add("\"facebook\":{\"name\":" + q(account.facebookUser) + "}");
                }
                if (account.googleUser != null) {
                    bound.add("\"google\":{\"name\":" + q(account.googleUser) + "}");
                }
                String ngames = account.username != null ? account.username : account.boundNgames;
                if (ngames != null) {
                    bound.add("\"ngames\":{\"name\":" + q(ngames) + "}");
                }
                return "{\"ret\":0,\"data\":{" + String.join(",", bound) + "}}";
            }
            case "game321Sign_v2": {
                String username = p.get("username");
                String password = p.get("password");
                if (isEmpty(username) || isEmpty(password)) {
                    return fail(1, "username and password are required");
                }
                if (accountsByName.containsKey(username)) {
                    return fail(2, "username already exists");
                }
                Account account;
                if (!isEmpty(p.get("ntoken"))) {
                    // Registering with a token names that account (a guest keeps its id).
                    account = accountsByToken.get(p.get("ntoken"));
                    if (account == null) {
                        return fail(4, "invalid ntoken");
                    }
                    if (account.username != null) {
                        return fail(5, "account already has a username");
                    }
                } else {
                    account = newAccount();
                }
                account.username = username;
                account.password = password;
                account.email = p.get("email");
                accountsByName.put(username, account);
                return loggedIn(account);
            }
            case "game321Login_v2": {
                String username = p.get("username");
                String password = p.get("password");
                if (isEmpty(username) || isEmpty(password)) {
                    return fail(1, "username and password are required");
                }
                Account account = accountsByName.get(username);
                if (account == null || !account.password.equals(password)) {
                    return fail(3, "wrong username or password");
                }
                Account guest = accountsByToken.get(nonNull(p.get("ntoken")));
                if (guest != null && guest.guest && guest != account) {
                    guest.boundNgames = username;
                }
                return loggedIn(account);
            }
            case "facebookLogin_v2":
            case "facebookLogin_v3": {
                String token = p.get("token");
                String fbid = p.get("fbid");
                if (isEmpty(token) && isEmpty(fbid)) {
                    return fail(1, "token is required");
                }
                String facebookUser;
                if (!isEmpty(fbid)) {
                    facebookUser = fbid;
                    if (!fbid.equals(facebookUserByToken.getOrDefault(token, fbid))) {
                        return fail(8, "the access token belongs to another Facebook user");
                    }
                    if (!isEmpty(token)) {
                        facebookUserByToken.put(token, fbid);
                    }
                } else {
                    facebookUser = facebookUserByToken.getOrDefault(token, token);
                }
                return linkedLogin(accountsByFacebook, facebookUser, p.get("ntoken"), true);
            }
            case "googleLogin_v3": {
                String token = p.get("token");
                if (isEmpty(token)) {
                    return fail(1, "token is required");
                }
                return linkedLogin(accountsByGoogle, token, p.get("ntoken"), false);
            }
            case "fbinvite": {
                Account account = accountsByToken.get(nonNull(p.get("ntoken")));
                if (account == null) {
                    return fail(4, "invalid ntoken");
                }
                Set<String> invited = invites.computeIfAbsent(account.id + "|" + nonNull(p.get("eventid")), k -> new LinkedHashSet<>());
                for (String id : nonNull(p.get("tofbid")).split(",")) {
                    if (!id.trim().isEmpty()) {
                        invited.add(id.trim());
                    }
                }
                return "{\"ret\":0}";
            }
            case "fbinvitenums": {
                Account account = accountsByToken.get(nonNull(p.get("ntoken")));
                if (account == null) {
                    return fail(4, "invalid ntoken");
                }
                List<String> ids = new ArrayList<>();
                for (String id : invites.getOrDefault(account.id + "|" + nonNull(p.get("eventid")), new LinkedHashSet<>())) {
                    ids.add(q(id));
                }
                return "{\"ret\":0,\"invitefbids\":[" + String.join(",", ids) + "]}";
            }
            default:
                return null;
        }
    }

    /**
     * Facebook or Google sign-in. Without ntoken: the account linked to that user, made when
     * there is none. With ntoken: links the user to the ntoken's account, unless another account
     * already has that user or the account already has another one.
     */
    private String linkedLogin(Map<String, Account> linked, String user, String ntoken, boolean facebook) {
        Account owner = linked.get(user);
        if (isEmpty(ntoken)) {
            if (owner == null) {
                owner = newAccount();
                link(owner, user, facebook);
                linked.put(user, owner);
            }
            return loggedIn(owner);
        }
        Account account = accountsByToken.get(ntoken);
        if (account == null) {
            return fail(4, "invalid ntoken");
        }
        if (owner != null && owner != account) {
            return fail(6, "this " + (facebook ? "Facebook" : "Google") + " account is linked to another account");
        }
        String current = facebook ? account.facebookUser : account.googleUser;
        if (current != null && !current.equals(user)) {
            return fail(7, "account already linked to another " + (facebook ? "Facebook" : "Google") + " account");
        }
        link(account, user, facebook);
        linked.put(user, account);
        return loggedIn(account);
    }

    private static void link(Account account, String user, boolean facebook) {
        if (facebook) {
            account.facebookUser = user;
        } else {
            account.googleUser = user;
        }
    }

    private String chargeSubmit(Map<String, String> params) {
        if (isEmpty(params.get("itemid"))) {
            return "{\"status\":0,\"message\":\"itemid is required\"}";
        }
        Order order = new Order();
        order.id = String.valueOf(nextOrderId++);
        order.params = params;
        orders.put(order.id, order);
        return "{\"status\":1,\"id\":" + q(order.id) + "}";
    }

    /** "1" when the purchase is accepted (and its order marked paid), else "0". */
    private String verifyPayment(String type, Map<String, String> form) {
        Order order = orders.get(nonNull(form.get("order_id")));
        if ("googleplay".equals(type)) {
            String data = form.get("inapp_purchase_data");
            if (order == null || isEmpty(data)) {
                return "0";
            }
            order.paid = true;
            order.purchase = data;
            return "1";
        }
        if ("samsung".equals(type)) {
            String purchaseId = form.get("purchase_id");
            if (isEmpty(purchaseId) || (!isEmpty(form.get("order_id")) && order == null)) {
                return "0";
            }
            if (order != null) {
                order.paid = true;
                order.purchase = purchaseId;
            }
            return "1";
        }
        return "0";
    }

    private Account newAccount() {
        Account account = new Account();
        account.id = String.valueOf(nextAccountId++);
        return account;
    }

    /** A new token for the account; its earlier tokens stay valid. */
    private String newToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        accountsByToken.put(token, account);
        return token;
    }

    private String loggedIn(Account account) {
        return "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"id\":" + q(account.id) + ",\"token\":" + q(newToken(account)) + "}}";
    }

    /** A failure: non-zero ret, the reason as msg and message, no data. */
    private static String fail(int ret, String msg) {
        return "{\"ret\":" + ret + ",\"msg\":" + q(msg) + ",\"message\":" + q(msg) + "}";
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A JSON string literal. */
    private static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
