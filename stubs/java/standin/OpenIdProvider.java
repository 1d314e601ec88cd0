/*
 * The stand-in for the publisher's OpenID Connect login server (https://login.news-publisher.example),
 * a sign-in service that is not rebuilt: a discovery document, a token endpoint for the one client
 * id that the app's manifest names, and user info for the tokens it gave out. Users sign in only
 * through a test's own call (issueCode), which stands for the browser page.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OpenIdProvider {
    public static final String HOST = "login.news-publisher.example";
    public static final String ISSUER = "https://" + HOST;
    public static final String CLIENT_ID = "news-reader-app";

    /** A user of the login server. */
    public static final class User {
        final String sub, email, givenName, familyName, picture;

        public User(String sub, String email, String givenName, String familyName, String picture) {
            this.sub = sub;
            this.email = email;
            this.givenName = givenName;
            this.familyName = familyName;
            this.picture = picture;
        }

        String toJson() {
            return "{\"sub\":" + Json.quote(sub) + ",\"email\":" + Json.quote(email) + ",\"given_name\":" + Json.quote(givenName)
                    + ",\"family_name\":" + Json.quote(familyName) + ",\"picture\":" + Json.quote(picture) + "}";
        }
    }

    private static final Map<String, User> codes = new ConcurrentHashMap<>();
    private static final Map<String, User> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, User> refreshTokens = new ConcurrentHashMap<>();

    private OpenIdProvider() {
    }

    /** What the browser page would do: the user signs in, and the code for the redirect comes back. */
    public static String issueCode(User user) {
        String code = UUID.randomUUID().toString();
        codes.put(code, user);
        return code;
    }

    /** Ends every session: refresh tokens and access tokens stop working. */
    public static void revokeAll() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    static void install() {
        codes.clear();
        revokeAll();
        StandInServer.handle(HOST, "/", OpenIdProvider::handle);
    }

    private static boolean handle(StandInServer.Request request, HttpExchange exchange) throws IOException {
        String path = request.target.replaceFirst("\\?.*", "");
        switch (path) {
            case "/.well-known/openid-configuration":
                StandInServer.sendText(exchange, 200, "application/json", "{\"issuer\":\"" + ISSUER + "\","
                        + "\"authorization_endpoint\":\"" + ISSUER + "/connect/authorize\","
                        + "\"token_endpoint\":\"" + ISSUER + "/connect/token\","
                        + "\"userinfo_endpoint\":\"" + ISSUER + "/connect/userinfo\","
                        + "\"end_session_endpoint\":\"" + ISSUER + "/connect/endsession\","
                        + "\"jwks_uri\":\"" + ISSUER + "/.well-known/jwks\","
                        + "\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
                        + "\"id_token_signing_alg_values_supported\":[\"RS256\"],"
                        + "\"scopes_supported\":[\"openid\",\"profile\",\"email\",\"offline_access\"]}");
                return true;
            case "/connect/token":
                token(form(request.bodyText()), exchange);
                return true;
            case "/connect/userinfo":
                String auth = request.header("Authorization");
                User user = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
                if (user == null) {
                    StandInServer.sendText(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
                } else {
                    StandInServer.sendText(exchange, 200, "application/json", user.toJson());
                }
                return true;
            default:
                return false;
        }
    }

    private static void token(Map<String, String> form, HttpExchange exchange) throws IOException {
        if (!CLIENT_ID.equals(form.get("client_id"))) {
            StandInServer.sendText(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        User user = null;
        if ("authorization_code".equals(form.get("grant_type")) && form.get("code") != null) {
            user = codes.remove(form.get("code"));
        } else if ("refresh_token".equals(form.get("grant_type")) && form.get("refresh_token") != null) {
            user = refreshTokens.remove(form.get("refresh_token"));
        }
        if (user == null) {
            StandInServer.sendText(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, user);
        refreshTokens.put(refreshToken, user);
        StandInServer.sendText(exchange, 200, "application/json", "{\"access_token\":\"" + accessToken + "\","
                + "\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"" + refreshToken + "\","
                + "\"scope\":\"openid profile email offline_access\"}");
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
