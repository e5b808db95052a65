package com.zensario;

import static com.zensario.TestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import stubs.OAuthProviderStub;
import stubs.UpdateServerStub;

/** OAuth sign-in and software update, against the stand-ins stubs.OAuthProviderStub and stubs.UpdateServerStub. */
@Order(14)
class SignonUpdateJobTest {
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
        return client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> res) {
        assertEquals(302, res.statusCode(), res.body());
        return res.headers().firstValue("Location").orElseThrow();
    }

    /** Starts OAuth sign-in at connect?path= and signs in at the provider; returns its redirect back to the program. */
    private static String signInAtProvider(HttpClient client, String path, String login) throws Exception {
        String oauthLoad = location(TestServer.get(client, "/r/signon/connect?path=" + path));
        String authorize = location(open(client, URI.create(TestServer.url("/")).resolve(oauthLoad).toString()));
        assertTrue(authorize.startsWith(oauth.url() + "/authorize?"), authorize);
        return location(open(client, authorize + "&login=" + login));
    }

    @Test
    void newUserSignsInThroughOAuthAndLandsOnThePath() throws Exception {
        HttpClient admin = TestServer.admin();
        ok(TestServer.post(admin, "/r/ui_settings/set/DOMAIN_URL", "{\"value\":\"" + TestServer.url("/") + "\"}"));
        ok(TestServer.post(admin, "/r/api_preference/save/oauth", "{\"oauthServerUrl\":\"" + oauth.url() + "/authorize\","
                + "\"oauthServerTokenUrl\":\"" + oauth.url() + "/token\",\"oauthServerUserProfileUrl\":\"" + oauth.url() + "/profile\"}"));
        try {
            HttpClient olivia = TestServer.client();
            String back = signInAtProvider(olivia, "/r/user/logined", "olivia");
            assertTrue(back.startsWith(TestServer.url("/r/oauth/auth?code=")), back);
            assertEquals("/r/user/logined", location(open(olivia, back)));
            assertEquals("true", TestServer.get(olivia, "/r/user/logined").body());
            String users = TestServer.post(admin, "/r/user/page", "{\"page\":1,\"query\":{\"query\":\"olivia\"}}").body();
            assertTrue(users.contains("olivia@example.com"), users);

            HttpClient forger = TestServer.client();
            back = signInAtProvider(forger, "/r/user/logined", "mallory");
            HttpResponse<String> refused = open(forger, back.replaceFirst("state=[^&]*", "state=forged"));
            assertEquals("/", location(refused));
            assertEquals("false", TestServer.get(forger, "/r/user/logined").body());
            assertFalse(TestServer.post(admin, "/r/user/page", "{\"page\":1,\"query\":{\"query\":\"mallory\"}}").body()
                    .contains("mallory@example.com"));
        } finally {
            TestServer.post(admin, "/r/api_preference/save/oauth", "{}");
            TestServer.post(admin, "/r/ui_settings/set/DOMAIN_URL", "{\"value\":\"\"}");
        }
    }

    /** Downloads update id through the program and waits for the work; returns its finished state. */
    private static JsonObject download(HttpClient admin, String id) throws Exception {
        return new JsonParser(TestServer.awaitWork(admin, ok(TestServer.get(admin, "/r/software_update/download/" + id)))).parseObject();
    }

    @Test
    void updateIsFoundDownloadedCheckedAndApplied() throws Exception {
        HttpClient admin = TestServer.admin();
        ok(TestServer.post(admin, "/r/ui_settings/set/UPDATE_SERVER_URL", "{\"value\":\"" + updates.url() + "/r/home_software_update\"}"));
        JsonObject check = new JsonParser(ok(TestServer.get(admin, "/r/software_update/check"))).parseObject();
        assertEquals("updateAvailable", check.getString("code"), check.render());
        String id = check.getString("id"), next = check.getString("version");
        assertNotEquals(AppVersion.getProductName(), next);

        JsonObject done = download(admin, id);
        String workDir = done.getObject("result").getString("name");
        File version = new File(workDir, "temp/" + id.substring(0, id.indexOf('-')) + "/bin/version.properties");
        assertTrue(Files.readString(version.toPath()).contains("build.release=" + next.substring(next.indexOf('-') + 1)), done.render());
        assertTrue(ok(TestServer.get(admin, "/r/software_update")).contains("\"ready\":true"));
        ok(TestServer.get(admin, "/r/software_update/cancel"));
        assertFalse(new File(workDir).exists());

        updates.wrongChecksum = true;
        JsonObject refused = download(admin, id);
        assertEquals("CHECKSUM_MISMATCH", refused.getString("appError"), refused.render());
        assertFalse(new File(new File(workDir).getParentFile(), id).exists());
        assertTrue(ok(TestServer.get(admin, "/r/software_update")).contains("\"ready\":false"));
    }
}
