/*
 * End-to-end tests that drive a running server over HTTP, using clients from TestServer: an admin
 * client, anonymous clients, and writers created on the fly through createUser and signed in with
 * signIn. Each test posts JSON to /r/... endpoints and asserts on status codes and on substrings
 * of the body, so the checks depend on the exact JSON text the server renders, such as slashes
 * escaped as \/ and the order of keys. Server state carries over between tests: users, groups,
 * overrides and preferences persist. For that reason most tests pick their own user IDs, and some
 * save a snapshot of a setting and write it back afterwards. A few tests also inspect the server's
 * home folder, run a local SMTP server, or read events straight from the model inside a
 * RequestContext.
 */
package com.zensario;

import static com.zensario.TestServer.brief;
import static com.zensario.TestServer.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.event.Event;
import com.zensario.json.JsonParser;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

/** Admin and everyday platform jobs, behind the licence check. */
@Order(3)
class PlatformJobTest {

    /**
     * Parses the body as a JSON object and returns its "id" string, the internal key that later
     * URLs use to address the record. A body that is not a JSON object, such as an error page,
     * makes the parse fail.
     */
    private static String id(HttpResponse<String> res) {
        return new JsonParser(res.body()).parseObject().getString("id");
    }

    /** A writer with the password Pass-word-12. */
    static HttpResponse<String> createUser(HttpClient admin, String userId) throws Exception {
        // Same as the three-argument form with locale "en".
        return createUser(admin, userId, "en");
    }

    static HttpResponse<String> createUser(HttpClient admin, String userId, String locale) throws Exception {
        return TestServer.post(admin, "/r/user/save", "{\"userId\":\"" + userId + "\",\"name\":\"" + userId
                + "\",\"email\":\"" + userId + "@example.com\",\"locale\":\"" + locale + "\",\"timeZone\":\"UTC\","
                + "\"role\":[\"4\"],\"group\":[],\"password\":\"Pass-word-12\",\"retypePassword\":\"Pass-word-12\"}");
    }

    @Test
    void adminCreatesListsAndRemovesAUser() throws Exception {
        HttpClient admin = TestServer.admin();
        HttpResponse<String> saved = createUser(admin, "carol");
        assertEquals(200, saved.statusCode(), saved.body());
        // The page search matches on the query text, and the hit is recognised by the derived
        // e-mail address.
        String page = TestServer.post(admin, "/r/user/page", "{\"page\":1,\"query\":{\"query\":\"carol\"}}").body();
        assertTrue(page.contains("carol@example.com"), page);
        // A second save with the same userId must be refused. The check is on the body containing
        // "error", not on the status code.
        assertTrue(createUser(admin, "carol").body().contains("error"));
        // Removal addresses the internal id from the save response, not the userId "carol".
        HttpResponse<String> removed = TestServer.post(admin, "/r/user/remove/" + id(saved), "{}");
        assertEquals(200, removed.statusCode(), removed.body());
        page = TestServer.post(admin, "/r/user/page", "{\"page\":1,\"query\":{\"query\":\"carol\"}}").body();
        assertFalse(page.contains("carol@example.com"), page);
    }

    @Test
    void adminResetsAPasswordAndTheUserSignsInWithIt() throws Exception {
        HttpClient admin = TestServer.admin();
        String id = id(createUser(admin, "dave"));
        HttpResponse<String> mismatch = TestServer.post(admin, "/r/user/save_password/" + id,
                "{\"password\":\"New-pass-34\",\"retypePassword\":\"other\"}");
        // Either form of refusal is accepted: a non-200 status, or a 200 body that names MISMATCH.
        assertTrue(mismatch.statusCode() != 200 || mismatch.body().contains("MISMATCH"), mismatch.body());
        HttpResponse<String> reset = TestServer.post(admin, "/r/user/save_password/" + id,
                "{\"password\":\"New-pass-34\",\"retypePassword\":\"New-pass-34\"}");
        assertEquals(200, reset.statusCode(), reset.body());
        // Each signIn builds a fresh client, and /r/user/logined answers with the literal text
        // true or false. The pair of checks shows that the new password works and the original one
        // no longer does.
        assertEquals("true", TestServer.get(signIn("dave", "New-pass-34"), "/r/user/logined").body());
        assertEquals("false", TestServer.get(signIn("dave", "Pass-word-12"), "/r/user/logined").body());
    }

    @Test
    void groupIsCreatedGetsAUserAndIsRemoved() throws Exception {
        HttpClient admin = TestServer.admin();
        String userId = id(createUser(admin, "erin"));
        HttpResponse<String> saved = TestServer.post(admin, "/r/group/save",
                "{\"groupId\":\"editors\",\"name\":\"Editors\",\"description\":\"d\"}");
        assertEquals(200, saved.statusCode(), saved.body());
        String gid = id(saved);
        // The path takes the user's internal id first, then the group's id.
        assertEquals(200, TestServer.post(admin, "/r/group/add_user/" + userId + "/" + gid, "{}").statusCode());
        assertTrue(TestServer.get(admin, "/r/group/get_users/" + gid).body().contains("erin@example.com"));
        // Saving again with groupId "editors" and no id is taken as a new group and must be
        // refused with UNIQUE in the body.
        HttpResponse<String> again = TestServer.post(admin, "/r/group/save", "{\"groupId\":\"editors\",\"name\":\"X\"}");
        assertTrue(again.body().contains("UNIQUE"), again.body());
        assertEquals(200, TestServer.post(admin, "/r/group/remove/" + gid, "{}").statusCode());
        // After removal, the group list must no longer contain the name "Editors".
        assertFalse(TestServer.get(admin, "/r/group").body().contains("Editors"));
    }

    @Test
    void generalPreferencesAreSaved() throws Exception {
        HttpClient admin = TestServer.admin();
        // The form is read before the change so that the original basics can be written back at
        // the end.
        String before = TestServer.get(admin, "/r/general_preference/update/basics").body();
        HttpResponse<String> saved = TestServer.post(admin, "/r/general_preference/save/basics",
                "{\"title\":\"Handbook Site\",\"domainUrl\":\"http://127.0.0.1\",\"welcomePage\":\"r/book\"}");
        assertEquals(200, saved.statusCode(), saved.body());
        String form = TestServer.get(admin, "/r/general_preference/update/basics").body();
        // The rendered JSON escapes forward slashes as \/, so the welcome page is looked for in
        // that escaped form.
        assertTrue(form.contains("Handbook Site") && form.contains("\\/r\\/book"), form);
        // Restores the snapshot by re-posting its "data" object, so later tests see the original
        // title. The result of this post is not checked.
        TestServer.post(admin, "/r/general_preference/save/basics", new JsonParser(before).parseObject().getObject("data").render());
    }

    @Test
    void translationOverrideIsServedInTheBundle() throws Exception {
        HttpClient admin = TestServer.admin();
        HttpResponse<String> added = TestServer.post(admin, "/r/override_i18n/add",
                "{\"key\":\"label.platform_test\",\"value\":\"Home Board\",\"locale\":\"en\"}");
        assertEquals(200, added.statusCode(), added.body());
        assertTrue(TestServer.get(admin, "/r/override_i18n/list").body().contains("Home Board"));
        HttpResponse<String> bundle = TestServer.get(admin, "/r/i18n");
        // The bundle puts a space after the colon, so the exact substring must include it.
        assertTrue(bundle.body().contains("\"label.platform_test\": \"Home Board\""), bundle.body());
    }

    @Test
    void userWithADisabledLanguageGetsTheEnglishBundle() throws Exception {
        // The user's locale is "ja". The assertion expects the English value of the label in that
        // user's bundle.
        createUser(TestServer.admin(), "kenji", "ja");
        HttpResponse<String> bundle = TestServer.get(signIn("kenji", "Pass-word-12"), "/r/i18n");
        assertTrue(bundle.body().contains("\"label.3rabbitz\": \"Zensario\""), brief(bundle.body()));
    }

    @Test
    void savedQueryIsCreatedSavedAndRemoved() throws Exception {
        HttpClient admin = TestServer.admin();
        HttpResponse<String> created = TestServer.post(admin, "/r/query_manager/create", "{\"name\":\"Users\"}");
        assertEquals(200, created.statusCode(), created.body());
        String id = id(created);
        // The saved SQL text is what identifies the entry in the list, both before and after
        // removal.
        assertEquals(200, TestServer.post(admin, "/r/query_manager/save/" + id,
                "{\"code\":\"SELECT R_USERID FROM R_USER\"}").statusCode());
        assertTrue(TestServer.get(admin, "/r/query_manager/list").body().contains("SELECT R_USERID"));
        assertEquals(200, TestServer.post(admin, "/r/query_manager/remove/" + id, "{}").statusCode());
        assertFalse(TestServer.get(admin, "/r/query_manager/list").body().contains("SELECT R_USERID"));
    }

    @Test
    void menuShowsAdminItems() throws Exception {
        HttpResponse<String> menu = TestServer.get(TestServer.admin(), "/r/menu");
        assertEquals(200, menu.statusCode(), menu.body());
        // Menu targets are hash routes, with slashes escaped in the JSON.
        assertTrue(menu.body().contains("#\\/r\\/user") && menu.body().contains("#\\/r\\/about"), menu.body());
    }

    @Test
    void alarmIsCreatedListedAndRemoved() throws Exception {
        HttpClient admin = TestServer.admin();
        // A date three days ahead keeps the alarm in the future, so it is listed as SCHEDULED. The
        // test with a 2020 date shows the ELAPSED case.
        String date = LocalDate.now().plusDays(3).toString();
        HttpResponse<String> created = TestServer.post(admin, "/r/alarm/create", "{\"subject\":\"s1\",\"title\":\"Review\","
                + "\"type\":\"BOOK_ALARM\",\"repeatRule\":\"WEEKLY\",\"date\":\"" + date + "\",\"hour\":9}");
        assertEquals(200, created.statusCode(), created.body());
        String list = TestServer.get(admin, "/r/alarm/load/s1").body();
        assertTrue(list.contains("Review") && list.contains("SCHEDULED") && list.contains("WEEKLY"), list);
        // The load answer is a JSON array, and the id is taken from its first element. This relies
        // on the alarm just created being first for subject s1.
        String id = new JsonParser(list).parseArray().getObject(0).getString("id");
        assertEquals(200, TestServer.post(admin, "/r/alarm/remove/" + id, "{}").statusCode());
        // An empty result renders as exactly "[]".
        assertEquals("[]", TestServer.get(admin, "/r/alarm/load/s1").body());
    }

    @Test
    void favouriteAndWatchAreToggled() throws Exception {
        HttpClient admin = TestServer.admin();
        // The starting value of false assumes no earlier test starred BOOK/b1 for the admin.
        assertEquals("false", TestServer.get(admin, "/r/favorite/get/BOOK/b1").body());
        assertEquals(200, TestServer.post(admin, "/r/favorite/star/BOOK/b1", "{}").statusCode());
        assertEquals("true", TestServer.get(admin, "/r/favorite/get/BOOK/b1").body());
        // The unstar response is not checked. The following get confirms the toggle instead.
        TestServer.post(admin, "/r/favorite/unstar/BOOK/b1", "{}");
        assertEquals("false", TestServer.get(admin, "/r/favorite/get/BOOK/b1").body());
        assertEquals(200, TestServer.post(admin, "/r/watch/watch/TASK/t1", "{}").statusCode());
        assertEquals("true", TestServer.get(admin, "/r/watch/get/TASK/t1").body());
        TestServer.post(admin, "/r/watch/unwatch/TASK/t1", "{}");
        assertEquals("false", TestServer.get(admin, "/r/watch/get/TASK/t1").body());
    }

    @Test
    void uploadedFileIsDownloadedOnlyByItsCreator() throws Exception {
        HttpClient admin = TestServer.admin();
        // Sent directly rather than through TestServer.post, so that the raw body and the r-*
        // headers can be set. The file name is percent-encoded and is expected back decoded as
        // "notes one.txt".
        HttpResponse<String> up = admin.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/file/upload")))
                .header("r-type", "FILE").header("r-file-name", "notes%20one.txt").header("r-file-type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString("hello file")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, up.statusCode(), up.body());
        assertTrue(up.body().contains("notes one.txt"), up.body());
        // Renaming goes through /r/upload, while download goes through /r/file, both with the same
        // id from the upload response.
        assertEquals(200, TestServer.post(admin, "/r/upload/rename/" + id(up), "{\"name\":\"renamed.txt\"}").statusCode());
        HttpResponse<String> down = TestServer.get(admin, "/r/file/download/" + id(up));
        assertEquals("hello file", down.body());
        // The new name must show in Content-Disposition, and the content must be unchanged.
        assertTrue(down.headers().firstValue("Content-Disposition").orElse("").contains("renamed.txt"), down.headers().toString());
        createUser(admin, "frank");
        // Only asserts that another writer does not get the content back. It does not assert any
        // particular status.
        assertFalse(TestServer.get(signIn("frank", "Pass-word-12"), "/r/file/download/" + id(up)).body().equals("hello file"));
    }

    @Test
    void loginHistoryListsTheAdminSignIn() throws Exception {
        HttpClient admin = TestServer.admin();
        String today = LocalDate.now().toString();
        HttpResponse<String> res = TestServer.post(admin, "/r/login_history/search",
                "{\"from\":\"" + today + "\",\"to\":\"" + LocalDate.now().plusDays(1) + "\"}");
        assertEquals(200, res.statusCode(), res.body());
        assertTrue(res.body().contains(TestServer.ADMIN_ID), res.body());
    }

    @Test
    void madeUpLicenceKeyIsRefusedOnSave() throws Exception {
        HttpClient admin = TestServer.admin();
        // A snapshot of the licence page, to prove that the refused save changed nothing.
        String before = TestServer.get(admin, "/r/license_preference").body();
        HttpResponse<String> res = TestServer.post(admin, "/r/license_preference/save", "{\"key\":\"MADE-UP-KEY\"}");
        assertTrue(res.body().contains("INVALID_LICENSE"), res.body());
        assertEquals(before, TestServer.get(admin, "/r/license_preference").body());
        File home = new File(System.getProperty("3rabbitz.home"));
        // Counts files ending in .license directly in the server home folder and expects zero.
        // listFiles returns null if that path is not a readable directory, which would throw here.
        assertEquals(0, home.listFiles((d, n) -> n.endsWith(".license")).length);
    }

    /**
     * Searches users for "admin" and takes the first entry of "values". This relies on the admin
     * account being the first match.
     */
    private static String adminId(HttpClient admin) throws Exception {
        String page = TestServer.post(admin, "/r/user/page", "{\"page\":1,\"query\":{\"query\":\"admin\"}}").body();
        return new JsonParser(page).parseObject().getArray("values").getObject(0).getString("id");
    }

    @Test
    void userRulesAreEnforced() throws Exception {
        HttpClient admin = TestServer.admin();
        createUser(admin, "gina");
        HttpClient writer = signIn("gina", "Pass-word-12");
        // A writer's user page must not list the admin's e-mail.
        assertFalse(TestServer.post(writer, "/r/user/page", "{\"page\":1,\"query\":{}}").body().contains("admin@example.com"));
        // The space and the "!" make the ID invalid. The server answers with invalid_userid in the
        // body.
        assertTrue(createUser(admin, "bad id!").body().contains("invalid_userid"));
        // The writer can list users by WRITER, and gina must be among them.
        assertTrue(TestServer.get(writer, "/r/user/get_users/WRITER").body().contains("gina@example.com"));
        String me = adminId(admin);
        // Re-saving the admin's own record with the role list ["4"] must be refused with
        // at_least_one_admin.
        assertTrue(TestServer.post(admin, "/r/user/save", "{\"id\":\"" + me + "\",\"name\":\"Admin\",\"email\":"
                + "\"admin@example.com\",\"locale\":\"en\",\"timeZone\":\"UTC\",\"role\":[\"4\"]}").body()
                .contains("at_least_one_admin"));
        // Removing the admin and changing the admin's password are both refused with status 500.
        assertEquals(500, TestServer.post(admin, "/r/user/remove/" + me, "{}").statusCode());
        assertEquals(500, TestServer.post(admin, "/r/user/save_password/" + me,
                "{\"password\":\"New-pass-34\",\"retypePassword\":\"New-pass-34\"}").statusCode());
        // A fresh admin client still signs in, so the refused password change had no effect.
        assertEquals("true", TestServer.get(TestServer.admin(), "/r/user/logined").body());
    }

    @Test
    void serverThreadsAndCacheKeysAreForAdminsOnly() throws Exception {
        HttpClient admin = TestServer.admin();
        createUser(admin, "olga");
        HttpClient writer = signIn("olga", "Pass-word-12");
        // Both admin pages answer 401 to a writer. The admin gets 200 from the thread page.
        assertEquals(401, TestServer.get(writer, "/r/jmx/thread").statusCode());
        assertEquals(401, TestServer.get(writer, "/r/cache_management/list").statusCode());
        assertEquals(200, TestServer.get(admin, "/r/jmx/thread").statusCode());
    }

    @Test
    void signOutEndsTheSession() throws Exception {
        HttpClient admin = TestServer.admin();
        HttpResponse<String> out = TestServer.get(admin, "/r/signon/logout");
        // The logout answers with a 302 redirect, which this client does not follow. The same
        // client is then no longer signed in.
        assertEquals(302, out.statusCode(), out.body());
        assertEquals("false", TestServer.get(admin, "/r/user/logined").body());
    }

    @Test
    void removedTranslationOverrideIsReverted() throws Exception {
        HttpClient admin = TestServer.admin();
        TestServer.post(admin, "/r/override_i18n/add", "{\"key\":\"label.revert_me\",\"value\":\"Gone\",\"locale\":\"en\"}");
        String list = TestServer.get(admin, "/r/override_i18n/list").body();
        // (?s) lets "." cross newlines. The greedy leading .* backtracks to the last "id" that is
        // followed, without crossing a "}", by label.revert_me, which is the id in the same object
        // as that key when id comes first. If nothing matches, replaceAll returns the whole list
        // unchanged.
        String id = list.replaceAll("(?s).*\"id\":\"(\\w+)\"[^}]*label.revert_me.*", "$1");
        assertEquals(200, TestServer.post(admin, "/r/override_i18n/remove/" + id, "{}").statusCode());
        assertFalse(TestServer.get(admin, "/r/i18n").body().contains("Gone"));
        // The list of supported languages is open to anonymous callers and must include "en".
        assertTrue(TestServer.get(TestServer.client(), "/r/i18n/get_supported").body().contains("\"en\""));
    }

    @Test
    void pastAlarmIsElapsedAndOthersAlarmsAreNotListed() throws Exception {
        HttpClient admin = TestServer.admin();
        // A past date with no repeatRule is expected to load as ELAPSED.
        TestServer.post(admin, "/r/alarm/create", "{\"subject\":\"s2\",\"title\":\"Old\",\"type\":\"MY_ALARM\","
                + "\"date\":\"2020-01-02\",\"hour\":9}");
        assertTrue(TestServer.get(admin, "/r/alarm/load/s2").body().contains("ELAPSED"));
        createUser(admin, "hank");
        // Alarms are per user: another user loading the same subject gets "[]".
        assertEquals("[]", TestServer.get(signIn("hank", "Pass-word-12"), "/r/alarm/load/s2").body());
    }

    @Test
    void favouritesBelongToTheirUser() throws Exception {
        HttpClient admin = TestServer.admin();
        TestServer.post(admin, "/r/favorite/star/CHAPTER/c9", "{}");
        createUser(admin, "ivan");
        // Another user sees false for the item the admin starred.
        assertEquals("false", TestServer.get(signIn("ivan", "Pass-word-12"), "/r/favorite/get/CHAPTER/c9").body());
    }

    @Test
    void queryRunnerReturnsRows() throws Exception {
        HttpResponse<String> res = TestServer.post(TestServer.admin(), "/r/query_runner/run",
                "{\"sql\":\"SELECT R_USERID FROM R_USER WHERE R_USERID = 'admin'\",\"limit\":10}");
        assertEquals(200, res.statusCode(), res.body());
        // Rows come back as objects keyed by column name.
        assertTrue(res.body().contains("\"R_USERID\":\"admin\""), res.body());
    }

    @Test
    void uiSettingAndColourAreSaved() throws Exception {
        HttpClient admin = TestServer.admin();
        assertEquals(200, TestServer.post(admin, "/r/ui_settings/set/DATE_HOUR_MINUTE_FORMAT",
                "{\"value\":\"yyyy-MM-dd HH:mm\"}").statusCode());
        // The upper-snake key in the path is read back as the camel-case field
        // dateHourMinuteFormat.
        assertTrue(TestServer.get(admin, "/r/ui_settings").body().contains("\"dateHourMinuteFormat\":\"yyyy-MM-dd HH:mm\""));
    }

    @Test
    void databaseSchemaIsBrowsed() throws Exception {
        HttpClient admin = TestServer.admin();
        // The table list, the schema columns and the statistics are each recognised by a name they
        // must contain.
        assertTrue(TestServer.get(admin, "/r/database_explorer/tables").body().contains("R_USER"));
        HttpResponse<String> schemas = TestServer.get(admin, "/r/schema/get_schemas");
        assertEquals(200, schemas.statusCode(), schemas.body());
        assertTrue(schemas.body().contains("R_USERID"), schemas.body());
        HttpResponse<String> stats = TestServer.get(admin, "/r/system/statistics");
        assertTrue(stats.body().contains("\"dataUsage\""), stats.body());
    }

    @Test
    void integrationMailAndColourSettingsAreSaved() throws Exception {
        HttpClient admin = TestServer.admin();
        // LDAP is saved disabled, so only storage and read-back of the values are checked.
        TestServer.post(admin, "/r/api_preference/save/ldap", "{\"enableLdap\":false,\"ldapHost\":\"127.0.0.1\","
                + "\"ldapPort\":10389,\"ldapBasedn\":\"dc=example,dc=com\",\"ldapIdAttribute\":\"uid\"}");
        String ldap = TestServer.get(admin, "/r/api_preference/update/ldap").body();
        assertTrue(ldap.contains("\"ldapPort\":10389") && ldap.contains("dc=example,dc=com"), ldap);
        TestServer.post(admin, "/r/mail_preference/save", "{\"host\":\"127.0.0.1\",\"port\":1,\"username\":\"u\","
                + "\"fromAddress\":\"a@example.com\"}");
        TestServer.post(admin, "/r/mail_preference/save_password", "{\"password\":\"p\"}");
        assertTrue(TestServer.get(admin, "/r/mail_preference/update").body().contains("\"port\":1,"));
        HttpResponse<String> mail = TestServer.post(admin, "/r/mail_preference/send_test_mail",
                "{\"to\":\"b@example.com\",\"subject\":\"s\",\"body\":\"b\"}");
        // The reply to the test mail is expected to mention the configured host.
        assertTrue(mail.body().contains("127.0.0.1"), mail.body());
        // Clearing the host stops mail delivery. The mail log is then expected to list a FAIL
        // entry, such as the test mail sent above.
        TestServer.post(admin, "/r/mail_preference/save", "{\"host\":\"\"}");
        assertTrue(TestServer.post(admin, "/r/mail/page", "{\"page\":1}").body().contains("FAIL"));
        TestServer.post(admin, "/r/color/update", "{\"type\":\"ORANGE\",\"key\":\"500\",\"color\":\"#ff0002\"}");
        // The colour saved for type ORANGE and key 500 must appear in the colour list.
        assertTrue(TestServer.get(admin, "/r/color/get").body().contains("#ff0002"));
    }

    @Test
    void taskDeleteMailNamesWhoDeletedIt() throws Exception {
        // Port 0 leaves the choice of port to the system. The port actually used is read back
        // through getSmtp() when the mail preference is saved.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        // This account matches the username and password saved to the mail preference below.
        smtp.setUser("robot@example.com", "robot", "smtp-pass");
        smtp.start();
        HttpClient admin = TestServer.admin();
        try {
            TestServer.post(admin, "/r/mail_preference/save", "{\"host\":\"127.0.0.1\",\"port\":" + smtp.getSmtp().getPort()
                    + ",\"username\":\"robot\",\"fromAddress\":\"robot@example.com\"}");
            TestServer.post(admin, "/r/mail_preference/save_password", "{\"password\":\"smtp-pass\"}");
            // The override fixes the text of the delete event. With {0} as xdboss and {1} as "xd
            // doomed", it reads "xdboss deleted xd doomed".
            TestServer.post(admin, "/r/override_i18n/add", "{\"key\":\"label.event_for_delete_task\",\"value\":\"{0} deleted {1}\",\"locale\":\"en\"}");
            createUser(admin, "xdboss");
            String writerId = id(createUser(admin, "xdwriter"));
            HttpClient boss = signIn("xdboss", "Pass-word-12"), writer = signIn("xdwriter", "Pass-word-12");
            String channel = id(TestServer.post(boss, "/r/channel/save", "{\"name\":\"xd desk\",\"type\":\"WORK\",\"locale\":\"en\"}"));
            // The boss owns the channel and grants the writer COLLABORATOR access, so that the
            // writer can create a task in it.
            TestServer.ok(TestServer.post(boss, "/r/access/add/" + writerId, "{\"group\":\"CHANNEL\",\"subject\":\"" + channel + "\",\"type\":\"COLLABORATOR\"}"));
            String task = id(TestServer.post(writer, "/r/task/save", "{\"type\":\"TASK\",\"channel\":\"" + channel + "\",\"title\":\"xd doomed\"}"));
            // The boss deletes the writer's task. The mail is expected to reach the writer, who is
            // not the one who deleted it.
            TestServer.ok(TestServer.post(boss, "/r/task/remove/" + task, "{}"));
            // Events reach the queue from a worker thread, so it is drained until the mail is there.
            String subjects = "";
            // Up to 50 rounds, 100 ms apart. The sleep runs in the update clause, after each
            // round. Each round rebuilds the text from every message received so far, so a late
            // mail is still picked up.
            for (int i = 0; i < 50 && !subjects.contains("xdwriter@"); i++, Thread.sleep(100)) {
                TestServer.ok(TestServer.get(admin, "/r/event_monitor/execute"));
                subjects = "";
                for (javax.mail.internet.MimeMessage m : smtp.getReceivedMessages())
                    subjects += m.getAllRecipients()[0] + ": " + m.getSubject() + "\n";
            }
            // The recipient prints with a closing ">" after the address, which the expected text
            // includes.
            assertTrue(subjects.contains("xdwriter@example.com>: xdboss deleted xd doomed"), subjects);
            // The model is queried directly, so a RequestContext is opened first. The finally
            // block closes it even when the assertion fails.
            RequestContext.open();
            try {
                assertTrue(ModelQueries.findAll(Event.class, Condition.ofPairs("R_TYPE", "TASK_DELETE")).stream()
                        .anyMatch(event -> event.getTitle().contains("xdboss") && event.getTitle().contains("xd doomed")));
            } finally {
                RequestContext.close();
            }
        } finally {
            // Clears the mail host and stops the SMTP server even if the test fails, so later
            // tests do not try to send to a server that is gone.
            TestServer.post(admin, "/r/mail_preference/save", "{\"host\":\"\"}");
            smtp.stop();
        }
    }

    @Test
    void forgottenPasswordOfUnknownUserIsRefused() throws Exception {
        TestServer.installBehindLicence();
        HttpResponse<String> res = TestServer.post(TestServer.client(), "/r/forgot_password/reset", "{\"userid\":\"nobody\"}");
        // An anonymous reset request for an unknown user ID must answer with UNKNOWN_USERID.
        assertTrue(res.body().contains("UNKNOWN_USERID"), res.body());
    }

    @Test
    void consoleReportsTheServerId() throws Exception {
        HttpResponse<String> res = TestServer.post(TestServer.admin(), "/r/console/run", "{\"command\":\"server-id\"}");
        // The console's output must contain the same server id that the public endpoint returns.
        assertTrue(res.body().contains(TestServer.get(TestServer.client(), "/r/get_server_id").body()), res.body());
    }

    @Test
    void selfSignUpWorksOnlyWhenAllowed() throws Exception {
        HttpClient admin = TestServer.admin();
        String signup = "{\"name\":\"Sam\",\"email\":\"sam@example.com\",\"password\":\"Pass-word-12\",\"retypePassword\":\"Pass-word-12\"}";
        // By default, self sign-up is refused with status 500.
        assertEquals(500, TestServer.post(TestServer.client(), "/r/signup/create", signup).statusCode());
        // The option settings are saved first so they can be written back after sign-up has been
        // allowed.
        String before = TestServer.get(admin, "/r/general_preference/update/option").body();
        TestServer.post(admin, "/r/general_preference/save/option", "{\"allowAccountSignup\":true}");
        assertEquals(200, TestServer.post(TestServer.client(), "/r/signup/create", signup).statusCode());
        // The settings are restored before the sign-in check. This shows that an account created
        // while sign-up was allowed stays usable afterwards. The sign-in uses the e-mail address.
        TestServer.post(admin, "/r/general_preference/save/option", new JsonParser(before).parseObject().getObject("data").render());
        assertEquals("true", TestServer.get(signIn("sam@example.com", "Pass-word-12"), "/r/user/logined").body());
    }

    @Test
    void titlesAreReplacedAndAccessIsReported() throws Exception {
        HttpClient admin = TestServer.admin();
        String book = id(TestServer.post(admin, "/r/book/save", "{\"type\":\"BOOK\",\"title\":\"Draft Atlas\",\"locale\":\"en\"}"));
        HttpResponse<String> res = TestServer.post(admin, "/r/replace_title/replace",
                "{\"find\":\"Draft\",\"replace\":\"Final\",\"values\":[\"" + book + "\"]}");
        assertEquals(200, res.statusCode(), res.body());
        assertTrue(TestServer.post(admin, "/r/book/page", "{}").body().contains("Final Atlas"));
        // The access check for the admin on the new book must report accessible true.
        HttpResponse<String> ac = TestServer.get(admin, "/r/any/ac/" + TestServer.ADMIN_ID + "/" + book);
        assertTrue(ac.body().contains("\"accessible\":true"), ac.body());
    }

    @Test
    void titleWithBracketsIsReplacedAsWritten() throws Exception {
        HttpClient admin = TestServer.admin();
        String book = id(TestServer.post(admin, "/r/book/save", "{\"type\":\"BOOK\",\"title\":\"Atlas (draft)\",\"locale\":\"en\"}"));
        // If the find text were used as a regular expression, the group (draft) would match only
        // the word inside the brackets and give "Atlas ((final))". The assertion expects "Atlas
        // (final)".
        HttpResponse<String> res = TestServer.post(admin, "/r/replace_title/replace",
                "{\"find\":\"(draft)\",\"replace\":\"(final)\",\"values\":[\"" + book + "\"]}");
        assertEquals(200, res.statusCode(), res.body());
        assertTrue(TestServer.post(admin, "/r/book/page", "{}").body().contains("Atlas (final)"));
    }

    @Test
    void backgroundWorkIsMonitored() throws Exception {
        HttpClient admin = TestServer.admin();
        // The inspect call returns a uuid. That uuid is then polled anonymously, up to 50 times
        // 100 ms apart, until the status reads COMPLETE.
        String uuid = new JsonParser(TestServer.post(admin, "/r/file_system_clear/inspect", "{}").body()).parseObject().getString("uuid");
        String status = "";
        for (int i = 0; i < 50 && !status.contains("COMPLETE"); i++, Thread.sleep(100))
            status = TestServer.get(TestServer.client(), "/r/work/monitor/" + uuid).body();
        assertTrue(status.contains("COMPLETE"), status);
    }

    @Test
    void anonymousReaderGetsFeedbackCounts() throws Exception {
        HttpClient admin = TestServer.admin();
        // Feedback targets the second of the ids that newChapter returns.
        String[] ids = DocumentJobTest.newChapter(admin, "Rated");
        HttpClient reader = TestServer.client();
        assertEquals(200, TestServer.post(reader, "/r/feedback/send/" + ids[1],
                "{\"type\":\"VERY_HELPFUL\",\"reasons\":[],\"comment\":\"clear\"}").statusCode());
        HttpResponse<String> counts = TestServer.get(reader, "/r/feedback/get/" + ids[1]);
        assertEquals(200, counts.statusCode(), brief(counts.body()));
        // One VERY_HELPFUL vote from an anonymous reader yields helpful 1, and that reader is not
        // the owner.
        assertTrue(counts.body().contains("\"isOwner\":false") && counts.body().contains("\"helpful\":1"), counts.body());
        // The admin, who created the chapter, is reported as owner.
        assertTrue(TestServer.get(admin, "/r/feedback/get/" + ids[1]).body().contains("\"isOwner\":true"));
    }

    @Test
    void robotsTextAndFaviconAreServedToAnonymousCallers() throws Exception {
        HttpClient admin = TestServer.admin();
        assertEquals(200, TestServer.post(admin, "/r/web_page_editor/save/ROBOTS",
                "{\"code\":\"User-agent: *\\nDisallow: /private\"}").statusCode());
        HttpResponse<String> robots = TestServer.get(TestServer.client(), "/robots.txt");
        assertEquals(200, robots.statusCode());
        assertEquals("User-agent: *\nDisallow: /private", robots.body());
        HttpResponse<String> icon = TestServer.get(TestServer.client(), "/favicon.svg");
        assertEquals(200, icon.statusCode());
        // The favicon must be served as SVG, checked by both its Content-Type and its content.
        assertTrue(icon.headers().firstValue("Content-Type").orElse("").startsWith("image/svg+xml") && icon.body().contains("<svg"), icon.body());
    }

    @Test
    void jsonBodyWithoutCharsetIsReadAsUtf8() throws Exception {
        HttpClient admin = TestServer.admin();
        // The title contains ç. The view is expected to show it as the entity &ccedil;, which
        // holds only if the request body was decoded as UTF-8.
        String id = DocumentJobTest.newBook(admin, "Amor\u00e7age");
        String view = TestServer.get(admin, "/r/book/view/" + id).body();
        assertTrue(view.contains("\"title\":\"Amor&ccedil;age\""), view);
    }

    @Test
    void schedulerPageListsTheRegisteredSchedulers() throws Exception {
        HttpResponse<String> res = TestServer.get(TestServer.admin(), "/r/scheduler");
        assertEquals(200, res.statusCode(), res.body());
        // Each scheduler must appear with its own name and type, and the time or interval that
        // follows.
        assertTrue(res.body().contains("\"name\":\"BackupScheduler\",\"type\":\"FIXTIME\",\"time\":{\"hour\":2"), res.body());
        assertTrue(res.body().contains("\"name\":\"EventCreatorScheduler\",\"type\":\"INTERVAL\",\"interval\":60"), res.body());
    }

    @Test
    void serverPropertyPageShowsTheServerProperties() throws Exception {
        HttpResponse<String> res = TestServer.get(TestServer.admin(), "/r/server_management/property");
        assertEquals(200, res.statusCode(), res.body());
        // JSON escapes "/" as "\/", so the home path is escaped the same way before the match.
        assertTrue(res.body().contains("{\"name\":\"3rabbitz.home\",\"value\":\""
                + System.getProperty("3rabbitz.home").replace("/", "\\/") + "\"}"), res.body());
    }

    @Test
    void derbyPageListsTablesAndCompressesOne() throws Exception {
        HttpClient admin = TestServer.admin();
        String[] ids = new String[20];
        for (int i = 0; i < ids.length; i++)
            ids[i] = id(TestServer.post(admin, "/r/query_manager/create", "{\"name\":\"" + "q".repeat(1900) + "\"}"));
        for (String id : ids)
            TestServer.post(admin, "/r/query_manager/remove/" + id, "{}");
        String tables = TestServer.get(admin, "/r/server_management/derby").body();
        assertTrue(tables.matches(".*\\{\"name\":\"R_QUERY\",\"size\":\\d+,\"freeSize\":[1-9]\\d*}.*"), tables);
        // Compressing the table must bring freeSize down to 0.
        assertEquals(200, TestServer.post(admin, "/r/server_management/compress/R_QUERY", "{}").statusCode());
        tables = TestServer.get(admin, "/r/server_management/derby").body();
        assertTrue(tables.matches(".*\"R_QUERY\",\"size\":\\d+,\"freeSize\":0}.*"), tables);
        // Compressing a table that does not exist must not answer 200.
        assertTrue(TestServer.post(admin, "/r/server_management/compress/R_NO_SUCH_TABLE", "{}").statusCode() != 200);
    }

    @Test
    void foreignChannelSearchAndAnswerDrawingAreRefused() throws Exception {
        HttpClient admin = TestServer.admin();
        String channel = id(TestServer.post(admin, "/r/channel/save", "{\"name\":\"d24 desk\",\"type\":\"WORK\",\"locale\":\"en\"}"));
        String task = id(TestServer.post(admin, "/r/task/save", "{\"type\":\"TASK\",\"channel\":\"" + channel + "\",\"title\":\"d24 wallaby plans\"}"));
        String answer = id(TestServer.post(admin, "/r/answer/create/" + task, "{\"description\":\"<p>See d24mark</p>\"}"));
        createUser(admin, "d24outsider");
        HttpClient outsider = signIn("d24outsider", "Pass-word-12");
        assertTrue(TestServer.ok(TestServer.post(admin, "/r/forum/search/" + channel, "{\"q\":\"wallaby\"}")).contains("d24 wallaby plans"));
        // A user with no access to the channel gets 401 from the search, while the admin finds the
        // task.
        assertEquals(401, TestServer.post(outsider, "/r/forum/search/" + channel, "{\"q\":\"wallaby\"}").statusCode());
        // The drawing names the answer in "editable" and uses d24mark, which the answer text also
        // contains, as its id.
        String drawing = "{\"t\":\"AAAA\",\"d\":\"{}\",\"min_x\":0,\"min_y\":0,\"max_x\":0,\"max_y\":0,\"id\":\"d24mark\",\"editable\":\"" + answer + "\"}";
        assertEquals(401, TestServer.post(outsider, "/r/task_visual/save", drawing).statusCode());
        assertTrue(TestServer.ok(TestServer.get(admin, "/r/task/get_view/" + task)).contains("d24mark"));
        TestServer.ok(TestServer.post(admin, "/r/task_visual/save", drawing));
        // The view contains d24mark before the admin's save and not after it. The admin's save
        // therefore takes effect, so the outsider's 401 was a refusal of a request that would
        // otherwise change the view.
        assertFalse(TestServer.ok(TestServer.get(admin, "/r/task/get_view/" + task)).contains("d24mark"));
    }

    @Test
    void clusterVisitFileIsReadOnlyFromTheVisitFolder() throws Exception {
        HttpClient admin = TestServer.admin();
        String book = DocumentJobTest.newBook(admin, "d24 Searched");
        String range = "{\"from\":\"2001-02-03\",\"to\":\"2001-02-04\"}";
        TestServer.ok(TestServer.post(admin, "/r/search_statistics/get/" + book, range));
        // One day of visits: the category list holds the book, and the single value refers to it
        // by index 0.
        String day = "{\"categories\":[\"" + book + "\"],\"values\":[{\"category\":0,\"query\":\"%s\"}]}";
        // This file lies inside the home folder's data/visit tree, under year and month folders
        // named after the day.
        File inside = new File(System.getProperty("3rabbitz.home"), "data/visit/2001/02/20010203.json");
        inside.getParentFile().mkdirs();
        Files.writeString(inside.toPath(), String.format(day, "d24inside"));
        // The second file lies in a fresh temporary folder outside the home folder.
        File outside = new File(Files.createTempDirectory("d24").toFile(), "20010204.json");
        Files.writeString(outside.toPath(), String.format(day, "d24outside"));
        for (File file : new File[] { inside, outside })
            TestServer.ok(TestServer.post(TestServer.client(), "/r/cluster/synchronize/VISIT_JSON_FILE_CREATED", "{\"file\":\"" + file.getAbsolutePath() + "\"}"));
        String asked = TestServer.ok(TestServer.post(admin, "/r/search_statistics/get/" + book, range));
        // Only the query from the file inside data/visit may show up in the statistics.
        assertTrue(asked.contains("d24inside") && !asked.contains("d24outside"), asked);
    }
}
