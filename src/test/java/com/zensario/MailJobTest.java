/*
 * Exercises outgoing mail and the sign-in paths that depend on it, against a GreenMail SMTP server
 * started once for the class and an UnboundID in-memory directory started inside the LDAP test.
 * Each mail test first purges GreenMail's mailboxes so that the newest message is the one under
 * test. It then switches the server's SMTP settings on through useSmtp, reads the message back
 * with lastMailTo, and switches SMTP off again in a finally block. Users get a time-derived id
 * suffix so that runs against shared data do not collide.
 */
package com.zensario;

import static com.zensario.TestServer.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

/** Mail, forgotten password, two-factor and LDAP sign-in, against GreenMail and an in-memory directory. */
@Order(11)
class MailJobTest {

    private static GreenMail smtp;

    @BeforeAll
    static void startSmtp() {
        // Port 0 lets GreenMail pick a free port, which useSmtp later reads from
        // getSmtp().getPort(). The account set next is the one the server must authenticate as.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.setUser("robot@example.com", "robot", "smtp-pass");
        smtp.start();
    }

    @AfterAll
    static void stopSmtp() {
        smtp.stop();
    }

    private static void useSmtp(HttpClient admin, boolean on) throws Exception {
        // With on false, the host is sent as an empty string, which is how these tests switch mail
        // off. With on true, it points at GreenMail as user robot, with the [Z] subject prefix
        // that later assertions expect.
        String host = on ? "\"host\":\"127.0.0.1\",\"port\":" + smtp.getSmtp().getPort()
                + ",\"username\":\"robot\",\"fromAddress\":\"robot@example.com\",\"prefix\":\"[Z]\"" : "\"host\":\"\"";
        assertEquals(200, TestServer.post(admin, "/r/mail_preference/save", "{" + host + "}").statusCode());
        TestServer.post(admin, "/r/mail_preference/save_password", "{\"password\":\"" + (on ? "smtp-pass" : "") + "\"}");
    }

    private static String newUser(HttpClient admin, String prefix, String locale) throws Exception {
        // The suffix is the nanosecond clock modulo one million, so an id looks like forgot482913
        // with up to six digits. This keeps ids apart across tests on the shared server without
        // needing a counter.
        String id = prefix + Long.toString(System.nanoTime() % 1000000);
        HttpResponse<String> res = TestServer.post(admin, "/r/user/save", "{\"userId\":\"" + id + "\",\"name\":\"" + id
                + "\",\"email\":\"" + id + "@example.com\",\"locale\":\"" + locale + "\",\"timeZone\":\"UTC\","
                + "\"role\":[\"4\"],\"group\":[],\"password\":\"Pass-word-12\",\"retypePassword\":\"Pass-word-12\"}");
        assertEquals(200, res.statusCode(), res.body());
        return id;
    }

    private static String lastMailTo(String to, String regex) throws Exception {
        // Blocks for up to five seconds until at least one message has arrived, and fails
        // otherwise.
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage[] all = smtp.getReceivedMessages();
        MimeMessage last = all[all.length - 1];
        assertEquals(to, last.getAllRecipients()[0].toString().replaceAll(".*<|>.*", ""));
        Matcher m = Pattern.compile(regex).matcher(String.valueOf(last.getContent()));
        assertTrue(m.find(), String.valueOf(last.getContent()));
        return m.group(1);
    }

    /** Has the user's forgotten password reset and mailed; returns the part of the mail the regex finds. */
    private static String resetByMail(HttpClient admin, String id, String regex) throws Exception {
        smtp.purgeEmailFromAllMailboxes();
        useSmtp(admin, true);
        // The mail links to DOMAIN_URL, which a real install sets and TestServer does not.
        String basics = TestServer.get(admin, "/r/general_preference/update/basics").body();
        JsonObject before = new JsonParser(basics).parseObject().getObject("data");
        // Parsing the rendered copy gives a separate object to edit, so before keeps the original
        // basics that the finally block writes back.
        JsonObject site = new JsonParser(before.render()).parseObject();
        site.putString("domainUrl", "http://127.0.0.1");
        TestServer.post(admin, "/r/general_preference/save/basics", site.render());
        try {
            HttpResponse<String> res = TestServer.post(TestServer.client(), "/r/forgot_password/reset", "{\"userid\":\"" + id + "\"}");
            assertEquals(200, res.statusCode(), res.body());
            return lastMailTo(id + "@example.com", regex);
        } finally {
            TestServer.post(admin, "/r/general_preference/save/basics", before.render());
            useSmtp(admin, false);
        }
    }

    @Test
    void testMailIsDelivered() throws Exception {
        HttpClient admin = TestServer.admin();
        smtp.purgeEmailFromAllMailboxes();
        useSmtp(admin, true);
        try {
            HttpResponse<String> res = TestServer.post(admin, "/r/mail_preference/send_test_mail",
                    "{\"to\":\"b@example.com\",\"subject\":\"Hello\",\"body\":\"line one\\nline two\"}");
            assertFalse(res.body().contains("trace"), res.body());
            // The newline escaped in the JSON body arrives in the mail as a <br> tag, so the
            // captured text is the two lines joined by it.
            assertEquals("line one<br>line two", lastMailTo("b@example.com", "(line one<br>line two)"));
            assertEquals("[Z] Hello", smtp.getReceivedMessages()[0].getSubject());
            // Storing a wrong SMTP password makes GreenMail refuse the login, so the next send
            // must report AuthenticationFailed.
            TestServer.post(admin, "/r/mail_preference/save_password", "{\"password\":\"wrong\"}");
            HttpResponse<String> bad = TestServer.post(admin, "/r/mail_preference/send_test_mail",
                    "{\"to\":\"b@example.com\",\"subject\":\"s\",\"body\":\"b\"}");
            assertTrue(bad.body().contains("AuthenticationFailed"), bad.body());
        } finally {
            useSmtp(admin, false);
        }
    }

    @Test
    void forgottenPasswordIsMailedAndSignsIn() throws Exception {
        HttpClient admin = TestServer.admin();
        String id = newUser(admin, "forgot", "en");
        // The reset mail shows the new password in bold, which this regex captures.
        String password = resetByMail(admin, id, "<b>(.+?)</b>");
        assertEquals("true", TestServer.get(signIn(id, password), "/r/user/logined").body());
        assertEquals("false", TestServer.get(signIn(id, "Pass-word-12"), "/r/user/logined").body());
    }

    @Test
    void twoFactorCodeByMailSignsIn() throws Exception {
        HttpClient admin = TestServer.admin();
        String id = newUser(admin, "tfa", "en");
        smtp.purgeEmailFromAllMailboxes();
        useSmtp(admin, true);
        // This system property selects mail as the second factor. It is cleared in finally so that
        // later tests sign in with a password alone.
        System.setProperty("3rabbitz.2fa_authenticator", "mail");
        try {
            HttpClient client = signIn(id, "Pass-word-12");
            // After the password step the session is not yet signed in, and it waits for the
            // six-digit code mailed next.
            assertEquals("false", TestServer.get(client, "/r/user/logined").body());
            String code = lastMailTo(id + "@example.com", "<code[^>]*>(\\d{6})</code>");
            // Picks a six-digit code that differs from the real one.
            String wrong = code.equals("000000") ? "111111" : "000000";
            assertFalse(TestServer.get(client, "/r/2fa/verify/" + wrong).body().contains("\"verified\":true"));
            assertEquals("false", TestServer.get(client, "/r/user/logined").body());
            HttpResponse<String> ok = TestServer.get(client, "/r/2fa/verify/" + code);
            assertTrue(ok.body().contains("\"verified\":true"), ok.body());
            assertEquals("true", TestServer.get(client, "/r/user/logined").body());
        } finally {
            System.clearProperty("3rabbitz.2fa_authenticator");
            useSmtp(admin, false);
        }
    }

    @Test
    void ldapUserSignsIn() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=manager", "manager-pass");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
        ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ds.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        String uid = "ldap" + Long.toString(System.nanoTime() % 1000000);
        // The user exists only in the directory, with its own password, and is never created
        // through the server.
        ds.add("dn: uid=" + uid + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + uid,
                "cn: Lee Dap", "sn: Dap", "mail: " + uid + "@example.com", "userPassword: dir-pass-1");
        ds.startListening();
        HttpClient admin = TestServer.admin();
        try {
            // The server binds as cn=manager, whose password is saved separately next, and looks
            // users up under the base DN with the (uid=${uid}) filter.
            TestServer.post(admin, "/r/api_preference/save/ldap", "{\"enableLdap\":true,\"ldapHost\":\"127.0.0.1\",\"ldapPort\":"
                    + ds.getListenPort() + ",\"ldapPrincipal\":\"cn=manager\",\"ldapBasedn\":\"dc=example,dc=com\","
                    + "\"ldapUserFilter\":\"(uid=${uid})\",\"ldapIdAttribute\":\"uid\",\"ldapNameAttribute\":\"cn\","
                    + "\"ldapMailAttribute\":\"mail\"}");
            TestServer.post(admin, "/r/api_preference/save_credentials", "{\"ldapCredentials\":\"manager-pass\"}");
            HttpClient wrong = signIn(uid, "not-it");
            assertEquals("false", TestServer.get(wrong, "/r/user/logined").body());
            HttpClient client = signIn(uid, "dir-pass-1");
            assertEquals("true", TestServer.get(client, "/r/user/logined").body());
            // The admin's user search for the uid must show the directory's mail address, which
            // shows that the sign-in left a user record on the server.
            assertTrue(TestServer.post(admin, "/r/user/page", "{\"page\":1,\"query\":{\"query\":\"" + uid + "\"}}")
                    .body().contains(uid + "@example.com"));
        } finally {
            // LDAP is switched off and the manager password cleared before the directory shuts
            // down, so later sign-ins on the shared server do not use it.
            TestServer.post(admin, "/r/api_preference/save/ldap", "{\"enableLdap\":false}");
            TestServer.post(admin, "/r/api_preference/save_credentials", "{\"ldapCredentials\":\"\"}");
            ds.shutDown(true);
        }
    }

    @Test
    void koreanUserGetsTheResetMailInKorean() throws Exception {
        HttpClient admin = TestServer.admin();
        String id = newUser(admin, "hangul", "ko");
        // The Korean user's reset mail is matched with a Korean-text regex around the same bold
        // password, which shows the mail follows the user's locale.
        String password = resetByMail(admin, id, "\uc0c8 \ube44\ubc00\ubc88\ud638\ub294 <b>(.+?)</b>");
        assertEquals("[Z] \uc0c8 \ube44\ubc00\ubc88\ud638 \uc548\ub0b4", smtp.getReceivedMessages()[0].getSubject());
        assertEquals("true", TestServer.get(signIn(id, password), "/r/user/logined").body());
    }
}
