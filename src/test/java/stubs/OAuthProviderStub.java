// Stand-in for the generic OAuth 2 sign-in server (preferences OAUTH_SERVER_URL,
// OAUTH_SERVER_TOKEN_URL, OAUTH_SERVER_USER_PROFILE_URL), used by tests and by the started program.
// Not a real provider: a plain local HTTP server on a loopback port that answers the three calls of
// base/tool/oauth/OAuthLoginFlow. /authorize asks for a login name (a small form, or ?login=...) and
// sends the browser back to redirect_uri with a one-time code and the state it was given; /token
// trades the code for an access token; /profile answers the profile of the token's login.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OAuthProviderStub {
    private final HttpServer server;
    /** One-time codes and access tokens, each to the login name it was issued for. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public OAuthProviderStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/profile", this::profile);
        server.start();
    }

    public OAuthProviderStub() throws IOException {
        this(0);
    }

    /** Runs the stand-in on the given loopback port (default 9101) until the process ends. */
    public static void main(String[] args) throws IOException {
        OAuthProviderStub stub = new OAuthProviderStub(args.length > 0 ? Integer.parseInt(args[0]) : 9101);
        System.out.println("OAuth provider stand-in: OAUTH_SERVER_URL=" + stub.url() + "/authorize"
                + " OAUTH_SERVER_TOKEN_URL=" + stub.url() + "/token OAUTH_SERVER_USER_PROFILE_URL=" + stub.url() + "/profile");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** With a login: redirect to redirect_uri with a new code and the given state; else a login form. */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String redirect = q.get("redirect_uri");
        if (redirect == null || !"code".equals(q.get("response_type"))) {
            reply(ex, 400, "text/plain", "redirect_uri and response_type=code are required");
            return;
        }
        String login = q.getOrDefault("login", "").strip();
        if (login.isEmpty()) {
            StringBuilder html = new StringBuilder("<!DOCTYPE html><form method=\"get\" action=\"/authorize\">");
            for (Map.Entry<String, String> e : q.entrySet())
                html.append("<input type=\"hidden\" name=\"").append(escape(e.getKey())).append("\" value=\"")
                        .append(escape(e.getValue())).append("\">");
            html.append("<label>Login <input name=\"login\"></label> <button>Sign in</button></form>");
            reply(ex, 200, "text/html; charset=UTF-8", html.toString());
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, login);
        ex.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + encode(q.getOrDefault("state", "")));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /** Form body code=...&grant_type=authorization_code: an access token for the code's login, once. */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String login = f.get("code") == null ? null : codes.remove(f.get("code"));
        if (login == null || !"authorization_code".equals(f.get("grant_type"))) {
            reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, login);
        reply(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
    }

    /** ?access_token=...: id, name and email of the token's login. */
    private void profile(HttpExchange ex) throws IOException {
        String token = form(ex.getRequestURI().getRawQuery()).get("access_token");
        String login = token == null ? null : tokens.get(token);
        if (login == null) {
            reply(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        String name = Character.toUpperCase(login.charAt(0)) + login.substring(1);
        reply(ex, 200, "application/json", "{\"id\":" + AiProviderStub.quote(login) + ",\"name\":" + AiProviderStub.quote(name)
                + ",\"email\":" + AiProviderStub.quote(login + "@example.com") + ",\"locale\":\"en\"}");
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
