/*
 * Tests OAuth sign-in and software update by pointing the server's settings at two local stub
 * servers, started once for the class and stopped after all its tests. Sign-in follows the
 * redirects by hand: connect redirects to an oauth load page, that page redirects to the
 * provider's authorize URL, and the provider redirects back to /r/oauth/auth with a code and
 * state. Settings a test changes are reset in finally blocks, so they are undone even when an
 * assertion fails. The sql helper reads and writes the database directly, to check how passwords
 * are stored and to put older digests in place.
 */
package com.zensario;

import static com.zensario.TestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.security.Algorithm;
import com.zensario.base.tool.security.Hasher;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import stubs.OAuthProviderStub;
import stubs.UpdateServerStub;

/** OAuth sign-in and software update, against the stand-ins stubs.OAuthProviderStub and stubs.UpdateServerStub. */
@Order(14)
class SignonUpdateJobTest {
    /**
     * Static so that start, stop and every test share the same provider; its url() feeds the OAuth
     * settings.
     */
    private static OAuthProviderStub oauth;
    private static UpdateServerStub updates;

    @BeforeAll
    static void start() throws Exception {
        oauth = new OAuthProviderStub();
        updates = new UpdateServerStub();
    }

    @AfterAll
    static void stop() {
        oauth.stop();
        updates.stop();
    }

    /** GET of an absolute URL, redirects not followed. */
    private static HttpResponse<String> open(HttpClient client, String url) throws Exception {
        // Unlike TestServer.get, which takes a path, this takes the absolute URLs that redirects
        // hand back.
        return client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> res) {
        // Every hop of the sign-in must be a 302, and orElseThrow fails when there is no Location
        // header.
        assertEquals(302, res.statusCode(), res.body());
        return res.headers().firstValue("Location").orElseThrow();
    }

    /** Starts OAuth sign-in at connect?path= and signs in at the provider; returns its redirect back to the program. */
    private static String signInAtProvider(HttpClient client, String path, String login) throws Exception {
        String oauthLoad = location(TestServer.get(client, "/r/signon/connect?path=" + path));
        // The connect redirect is resolved against the server root, so a relative location works.
        String authorize = location(open(client, URI.create(TestServer.url("/")).resolve(oauthLoad).toString()));
        assertTrue(authorize.startsWith(oauth.url() + "/authorize?"), authorize);
        // The login parameter picks the provider user. The reply is the redirect back to the
        // program's callback.
        return location(open(client, authorize + "&login=" + login));
    }

    @Test
    void newUserSignsInThroughOAuthAndLandsOnThePath() throws Exception {
        HttpClient admin = TestServer.admin();
        // The callback URL is built on DOMAIN_URL, which is why back must start with the test
        // server's /r/oauth/auth.
        ok(TestServer.post(admin, "/r/ui_settings/set/DOMAIN_URL", "{\"value\":\"" + TestServer.url("/") + "\"}"));
        ok(TestServer.post(admin, "/r/api_preference/save/oauth", "{\"oauthServerUrl\":\"" + oauth.url() + "/authorize\","
                + "\"oauthServerTokenUrl\":\"" + oauth.url() + "/token\",\"oauthServerUserProfileUrl\":\"" + oauth.url() + "/profile\"}"));
        try {
            HttpClient olivia = TestServer.client();
            String back = signInAtProvider(olivia, "/r/user/logined", "olivia");
            assertTrue(back.startsWith(TestServer.url("/r/oauth/auth?code=")), back);
            // Following the callback lands on the path first given to connect.
            assertEquals("/r/user/logined", location(open(olivia, back)));
            assertEquals("true", TestServer.get(olivia, "/r/user/logined").body());
            String users = TestServer.post(admin, "/r/user/page", "{\"page\":1,\"query\":{\"query\":\"olivia\"}}").body();
            assertTrue(users.contains("olivia@example.com"), users);
            String[] roles = new String[2];
            // The first sign-in of u26b creates the user and the second finds it again; R_ROLE is
            // read after each and must be the same both times.
            for (int i = 0; i < 2; i++) {
                HttpClient again = TestServer.client();
                open(again, signInAtProvider(again, "/r/user/logined", "u26b"));
                roles[i] = sql("SELECT R_ROLE FROM R_USER WHERE R_USERID = ?", "u26b")[0];
            }
            assertEquals(roles[0], roles[1]);

            HttpClient forger = TestServer.client();
            back = signInAtProvider(forger, "/r/user/logined", "mallory");
            // Swapping state for a value the server never issued sends the client to / with no
            // session, and no user mallory is created.
            HttpResponse<String> refused = open(forger, back.replaceFirst("state=[^&]*", "state=forged"));
            assertEquals("/", location(refused));
            assertEquals("false", TestServer.get(forger, "/r/user/logined").body());
            assertFalse(TestServer.post(admin, "/r/user/page", "{\"page\":1,\"query\":{\"query\":\"mallory\"}}").body()
                    .contains("mallory@example.com"));
        } finally {
            // An empty object clears the OAuth settings, and an empty DOMAIN_URL resets the
            // domain.
            TestServer.post(admin, "/r/api_preference/save/oauth", "{}");
            TestServer.post(admin, "/r/ui_settings/set/DOMAIN_URL", "{\"value\":\"\"}");
        }
    }

    /** Downloads update id through the program and waits for the work; returns its finished state. */
    private static JsonObject download(HttpClient admin, String id) throws Exception {
        // ok yields the reply body that awaitWork needs to wait for the download work; the
        // finished state comes back as JSON.
        return new JsonParser(TestServer.awaitWork(admin, ok(TestServer.get(admin, "/r/software_update/download/" + id)))).parseObject();
    }

    @Test
    void updateIsFoundDownloadedCheckedAndApplied() throws Exception {
        HttpClient admin = TestServer.admin();
        ok(TestServer.post(admin, "/r/ui_settings/set/UPDATE_SERVER_URL", "{\"value\":\"" + updates.url() + "/r/home_software_update\"}"));
        JsonObject check = new JsonParser(ok(TestServer.get(admin, "/r/software_update/check"))).parseObject();
        assertEquals("updateAvailable", check.getString("code"), check.render());
        String id = check.getString("id"), next = check.getString("version");
        // The offered version must differ from the running product's.
        assertNotEquals(AppVersion.getProductName(), next);

        JsonObject done = download(admin, id);
        String workDir = done.getObject("result").getString("name");
        // The path uses the id up to its first dash, so an id u1-x gives
        // temp/u1/bin/version.properties. The release expected is the version after its first
        // dash, so prod-7 expects build.release=7.
        File version = new File(workDir, "temp/" + id.substring(0, id.indexOf('-')) + "/bin/version.properties");
        assertTrue(Files.readString(version.toPath()).contains("build.release=" + next.substring(next.indexOf('-') + 1)), done.render());
        assertTrue(ok(TestServer.get(admin, "/r/software_update")).contains("\"ready\":true"));
        // cancel deletes the work directory.
        ok(TestServer.get(admin, "/r/software_update/cancel"));
        assertFalse(new File(workDir).exists());

        // With the flag set on the update stub, the same download ends in CHECKSUM_MISMATCH and
        // leaves nothing to apply.
        updates.wrongChecksum = true;
        JsonObject refused = download(admin, id);
        assertEquals("CHECKSUM_MISMATCH", refused.getString("appError"), refused.render());
        assertFalse(new File(new File(workDir).getParentFile(), id).exists());
        assertTrue(ok(TestServer.get(admin, "/r/software_update")).contains("\"ready\":false"));
    }

    /** Runs one SQL statement on the program's database; a query gives its first row, an update null. */
    private static String[] sql(String statement, String... params) throws Exception {
        // The context is opened before a connection is taken; in finally, the connection is
        // released first and the context closed last.
        RequestContext.open();
        Connection connection = ConnectionPool.acquireConnection();
        try (PreparedStatement st = connection.prepareStatement(statement)) {
            // JDBC parameters are 1-based, and all are bound as strings.
            for (int i = 0; i < params.length; i++)
                st.setString(i + 1, params[i]);
            // execute returns false for an update, so no row is read.
            if (!st.execute())
                return null;
            try (ResultSet rs = st.getResultSet()) {
                // A query must return at least one row, and only the first is read.
                assertTrue(rs.next(), statement);
                String[] row = new String[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = rs.getString(i + 1);
                return row;
            }
        } finally {
            ConnectionPool.releaseConnection(connection);
            RequestContext.close();
        }
    }

    private static boolean signsIn(String login, String password) throws Exception {
        return "true".equals(TestServer.get(TestServer.signIn(login, password), "/r/user/logined").body());
    }

    /** Passwords of users and of e-mail accounts are stored key-stretched; digests stored before still sign in. */
    @Test
    void passwordsAreStoredStretchedAndOldDigestsStillSignIn() throws Exception {
        HttpClient admin = TestServer.admin();
        ok(PlatformJobTest.createUser(admin, "e24pw"));
        String[] user = sql("SELECT p.R_PASSWORD, u.R_SALT FROM R_PASSWORD p, R_USER u WHERE p.R_USER_ID = u.R_ID AND u.R_USERID = ?", "e24pw");
        // The quick digest is SHA-256 of the password followed by the salt; the stored value must
        // differ from it.
        String fast = Hasher.hash("Pass-word-12" + user[1], Algorithm.SHA_256);
        assertNotEquals(fast, user[0]);
        assertTrue(signsIn("e24pw", "Pass-word-12"));
        // Replacing the stored value with the quick digest still lets the right password sign in,
        // and the wrong one still fails.
        sql("UPDATE R_PASSWORD SET R_PASSWORD = ? WHERE R_USER_ID = (SELECT R_ID FROM R_USER WHERE R_USERID = ?)", fast, "e24pw");
        assertTrue(signsIn("e24pw", "Pass-word-12"));
        assertFalse(signsIn("e24pw", "Pass-word-13"));

        String options = ok(TestServer.get(admin, "/r/general_preference/update/option"));
        JsonObject before = new JsonParser(options).parseObject().getObject("data");
        // The copy is changed, and before keeps the original options to restore in finally.
        JsonObject signup = new JsonParser(before.render()).parseObject();
        signup.putBoolean("allowAccountSignup", true);
        ok(TestServer.post(admin, "/r/general_preference/save/option", signup.render()));
        try {
            ok(TestServer.post(TestServer.client(), "/r/signup/create", "{\"name\":\"e24 Account\",\"email\":\"e24acc@example.com\","
                    + "\"password\":\"Pass-word-12\",\"retypePassword\":\"Pass-word-12\"}"));
            String[] account = sql("SELECT R_PASSWORD, R_SALT, R_RETYPE_PASSWORD FROM R_ACCOUNT WHERE R_EMAIL = ?", "e24acc@example.com");
            String fastAccount = Hasher.hash("Pass-word-12" + account[1], Algorithm.SHA_256);
            assertNotEquals(fastAccount, account[0]);
            // The retyped password is not stored.
            assertNull(account[2]);
            assertTrue(signsIn("e24acc@example.com", "Pass-word-12"));
            // The account's stored password is swapped for the quick digest the same way as the
            // user's, and sign-in still succeeds.
            sql("UPDATE R_ACCOUNT SET R_PASSWORD = ? WHERE R_EMAIL = ?", fastAccount, "e24acc@example.com");
            assertTrue(signsIn("e24acc@example.com", "Pass-word-12"));
        } finally {
            TestServer.post(admin, "/r/general_preference/save/option", before.render());
        }
    }
}
