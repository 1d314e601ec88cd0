/*
 * The stand-in for the publisher's account server (https://www.newsportal.example/app_export/...),
 * which cannot be reached here. It keeps its state in memory. Every answer is JSON with a
 * "status" (0 = ok, else the app's DataManager.RESULT_* code). A subscription exists, a promo code
 * is accepted and an e-mail login succeeds only when a test's own call set it up; uploads can be
 * made to fail the same way.
 *
 *   GET  subscription/<device>                    {"status", "id", "end", "archive"} of the device or its user
 *   GET  promocode/<device>?code=                  {"result": 2 accepted, 1 used, -1 invalid}
 *   GET  free_subscription/<device>/<product>      {"status"}
 *   GET  subscription_login|subscription_logout/<device>?email=   pairs the device with the user
 *   GET  push|push_delete/<device>/<app>?token=     {"status"}
 *   GET  app_start/<device>/<app>                   {"status"}
 *   POST login/email (email, password), login/facebook|google (user, terms)
 *                                                   {"status", "user": {"id", "name", "email", "avatar"}, "token"}
 *        or status -101 wrong password, -102 blocked, -106 no e-mail, -110 terms to confirm (with "hash")
 *   GET  logout/<device>                            {"status"}
 *   POST mobile_app_purchased/<device>/<app>/store (receipt_arr, the purchase JSON in Base64)
 *                                                   makes the receipt's product the device's subscription
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccountServer {
    public static final String HOST = "www.newsportal.example";

    /** A receipt as uploaded: the device, the app and the store's purchase data. */
    public static final class Receipt {
        public final String deviceId, appId, purchaseJson;

        Receipt(String deviceId, String appId, String purchaseJson) {
            this.deviceId = deviceId;
            this.appId = appId;
            this.purchaseJson = purchaseJson;
        }
    }

    /** An account of the older login. */
    public static final class Account {
        final String email, password, name;
        final int status;

        /** @param status 0, or the code the login answers with (-102 blocked, -106, -110) */
        public Account(String email, String password, String name, int status) {
            this.email = email;
            this.password = password;
            this.name = name;
            this.status = status;
        }
    }

    private static final Pattern PURCHASED = Pattern.compile("/app_export/mobile_app_purchased/([^/]+)/([^/]+)/store");
    private static final Pattern CALL = Pattern.compile("/app_export/(login/[a-z]+|[a-z_]+)(?:/([^/?]+))?(?:/([^/?]+))?");
    private static final Pattern FORM_FIELD = Pattern.compile("name=\"receipt_arr\"\\r?\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n([^\\r\\n]*)");
    private static final List<Receipt> receipts = new ArrayList<>();
    /** Subscriptions by device id or user e-mail. */
    private static final Map<String, String> subscriptions = new HashMap<>();
    private static final Map<String, String> pairedUsers = new HashMap<>();
    private static final Set<String> promoCodes = new HashSet<>();
    private static final Set<String> usedPromoCodes = new HashSet<>();
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, String> pushTokens = new HashMap<>();
    private static final Set<String> startedDevices = new HashSet<>();
    private static volatile boolean refuseUploads;

    private AccountServer() {
    }

    public static List<Receipt> receipts() {
        synchronized (receipts) {
            return new ArrayList<>(receipts);
        }
    }

    /** Makes the receipt upload answer with a server error (a test's own call). */
    public static void refuseUploads(boolean refuse) {
        refuseUploads = refuse;
    }

    /** Gives a device or a user (by e-mail) a subscription (a test's own call). */
    public static synchronized void setSubscription(String deviceOrEmail, int status, String id, String end, boolean archive) {
        subscriptions.put(deviceOrEmail, "{\"status\":" + status + ",\"id\":" + Json.quote(id) + ",\"end\":" + Json.quote(end)
                + ",\"archive\":" + archive + "}");
    }

    /** A promo code that the server accepts once (a test's own call). */
    public static synchronized void addPromoCode(String code) {
        promoCodes.add(code);
    }

    /** An account of the older e-mail login (a test's own call). */
    public static synchronized void addAccount(Account account) {
        accounts.put(account.email, account);
    }

    /** The push token registered for a device, or null. */
    public static synchronized String pushToken(String deviceId) {
        return pushTokens.get(deviceId);
    }

    public static synchronized boolean started(String deviceId) {
        return startedDevices.contains(deviceId);
    }

    static synchronized void install() {
        synchronized (receipts) {
            receipts.clear();
        }
        refuseUploads = false;
        subscriptions.clear();
        pairedUsers.clear();
        promoCodes.clear();
        usedPromoCodes.clear();
        accounts.clear();
        pushTokens.clear();
        startedDevices.clear();
        StandInServer.handle(HOST, "/app_export/", AccountServer::handle);
    }

    private static boolean handle(StandInServer.Request request, HttpExchange exchange) throws IOException {
        String path = request.target.replaceFirst("\\?.*", "");
        Matcher purchased = PURCHASED.matcher(path);
        if (purchased.matches() && "POST".equals(request.method)) {
            Matcher field = FORM_FIELD.matcher(request.bodyText());
            if (refuseUploads || !field.find()) {
                StandInServer.sendText(exchange, refuseUploads ? 500 : 400, "application/json", "{\"status\":\"error\"}");
                return true;
            }
            String json = new String(Base64.getDecoder().decode(field.group(1).trim()), StandardCharsets.UTF_8);
            synchronized (receipts) {
                receipts.add(new Receipt(purchased.group(1), purchased.group(2), json));
            }
            // The store's receipt makes its product the device's subscription for the paid month.
            Matcher product = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
            if (product.find()) {
                setSubscription(purchased.group(1), 1, product.group(1), java.time.LocalDate.now().plusMonths(1).toString(), false);
            }
            StandInServer.sendText(exchange, 200, "application/json", "{\"status\":\"ok\"}");
            return true;
        }
        Matcher call = CALL.matcher(path);
        if (!call.matches()) {
            return false;
        }
        int q = request.target.indexOf('?');
        Map<String, String> params = OpenIdProvider.form(q < 0 ? "" : request.target.substring(q + 1));
        if ("POST".equals(request.method)) {
            params.putAll(OpenIdProvider.form(request.bodyText()));
        }
        String answer = answer(call.group(1), call.group(2), call.group(3), params);
        if (answer == null) {
            return false;
        }
        StandInServer.sendText(exchange, 200, "application/json", answer);
        return true;
    }

    private static synchronized String answer(String name, String device, String third, Map<String, String> params) {
        switch (name) {
            case "subscription": {
                String subscription = subscriptions.get(device);
                String user = pairedUsers.get(device);
                if (subscription == null && user != null) {
                    subscription = subscriptions.get(user);
                }
                return subscription != null ? subscription : "{\"status\":0}";
            }
            case "promocode": {
                String code = params.get("code");
                if (usedPromoCodes.contains(code)) {
                    return "{\"result\":1}";
                }
                if (!promoCodes.remove(code)) {
                    return "{\"result\":-1}";
                }
                usedPromoCodes.add(code);
                subscriptions.put(device, "{\"status\":1,\"id\":\"promo\",\"end\":\"2099-12-31\",\"archive\":false}");
                return "{\"result\":2}";
            }
            case "free_subscription":
                return "{\"status\":-104}";
            case "subscription_login":
                pairedUsers.put(device, params.get("email"));
                return "{\"status\":0}";
            case "subscription_logout":
                pairedUsers.remove(device);
                return "{\"status\":0}";
            case "push":
                pushTokens.put(device, params.get("token"));
                return "{\"status\":0}";
            case "push_delete":
                if (params.get("token") != null && params.get("token").equals(pushTokens.get(device))) {
                    pushTokens.remove(device);
                }
                return "{\"status\":0}";
            case "app_start":
                startedDevices.add(device);
                return "{\"status\":0}";
            case "logout":
                return "{\"status\":0}";
            case "login/email": {
                Account account = accounts.get(params.get("email"));
                if (account == null || !account.password.equals(params.get("password"))) {
                    return "{\"status\":-101}";
                }
                return login(account, params);
            }
            case "login/facebook":
            case "login/google": {
                String email = null;
                try {
                    email = new org.json.JSONObject(params.get("user")).optString("email", null);
                } catch (Exception ignored) {
                    // no user
                }
                Account account = email == null ? null : accounts.get(email);
                return account == null ? "{\"status\":-106}" : login(account, params);
            }
            default:
                return null;
        }
    }

    private static String login(Account account, Map<String, String> params) {
        if (account.status == -110 && !"1".equals(params.get("terms"))) {
            return "{\"status\":-110,\"hash\":" + Json.quote(Integer.toHexString(account.email.hashCode())) + "}";
        }
        if (account.status != 0 && account.status != -110) {
            return "{\"status\":" + account.status + "}";
        }
        return "{\"status\":0,\"token\":\"" + UUID.randomUUID() + "\",\"user\":{\"id\":" + Json.quote(Integer.toString(Math.abs(account.email.hashCode())))
                + ",\"name\":" + Json.quote(account.name) + ",\"email\":" + Json.quote(account.email) + ",\"avatar\":null}}";
    }
}
