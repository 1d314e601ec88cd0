/*
 * The stand-in for the publisher's account server (https://www.newsportal.example/app_export/...),
 * which cannot be reached here. It keeps its state in memory: the purchase receipts that the app
 * uploads. A test's own call may make uploads fail.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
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

    private static final Pattern PURCHASED = Pattern.compile("/app_export/mobile_app_purchased/([^/]+)/([^/]+)/store");
    private static final Pattern FORM_FIELD = Pattern.compile("name=\"receipt_arr\"\\r?\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n([^\\r\\n]*)");
    private static final List<Receipt> receipts = new ArrayList<>();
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

    static void install() {
        synchronized (receipts) {
            receipts.clear();
        }
        refuseUploads = false;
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
            StandInServer.sendText(exchange, 200, "application/json", "{\"status\":\"ok\"}");
            return true;
        }
        return false;
    }
}
