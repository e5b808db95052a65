package com.zensario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The backup app on a second instance (BackupInstance, a child JVM behind a "backup" licence)
 * whose BACKUP_API and RESTORE_API point at the REST API of the first (TestServer).
 */
@Order(14)
class BackupAppJobTest {

    private static Process instance;
    private static File home;
    private static String backupUrl;
    private static HttpClient backupAdmin;

    private static HttpResponse<String> send(HttpClient client, String url, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (json != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        }
        HttpResponse<String> res = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, res.statusCode(), url + " " + res.body());
        return res;
    }

    /** A call on the backup instance, signed in as its admin; a body makes it a POST. */
    private static String onBackup(String path, String json) throws Exception {
        return send(backupAdmin, backupUrl + path, json).body();
    }

    private static String onFirst(String path, String json) throws Exception {
        return send(TestServer.admin(), TestServer.url(path), json).body();
    }

    @BeforeAll
    static void startBackupInstance() throws Exception {
        String backupKey = new JsonParser(onFirst("/r/api_manager/save",
                "{\"name\":\"backup\",\"type\":\"BACKUP\",\"caller\":\"" + TestServer.ADMIN_ID + "\"}")).parseObject().getString("id");
        String restoreKey = new JsonParser(onFirst("/r/api_manager/save",
                "{\"name\":\"restore\",\"type\":\"RESTORE\",\"caller\":\"" + TestServer.ADMIN_ID + "\"}")).parseObject().getString("id");
        home = Files.createTempDirectory("zensario-backup-home").toFile();
        instance = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), BackupInstance.class.getName(), home.getPath())
                .redirectError(new File("target/backup-instance.log")).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(instance.getInputStream()));
        backupUrl = out.readLine();
        while (backupUrl != null && !backupUrl.startsWith("http://127.0.0.1:")) {
            backupUrl = out.readLine();
        }
        assertNotNull(backupUrl, "the backup instance did not start; see target/backup-instance.log");
        Thread drain = new Thread(() -> out.lines().count());
        drain.setDaemon(true);
        drain.start();

        backupAdmin = TestServer.client();
        onBackup("/r/signon/submit", "{\"userid\":\"" + TestServer.ADMIN_ID + "\",\"password\":\""
                + TestServer.ADMIN_PASSWORD + "\",\"rememberMe\":false}");
        onBackup("/r/ui_settings/set/BACKUP_API", "{\"value\":\"" + TestServer.url("/r/api/" + backupKey) + "\"}");
        onBackup("/r/ui_settings/set/RESTORE_API", "{\"value\":\"" + TestServer.url("/r/api/" + restoreKey) + "\"}");
    }

    @AfterAll
    static void stopBackupInstance() throws Exception {
        if (instance != null) {
            instance.getOutputStream().close();
            if (!instance.waitFor(30, TimeUnit.SECONDS)) {
                instance.destroyForcibly();
            }
        }
    }

    /** All the files the backup instance keeps under remote_backup/&lt;dir&gt;, read byte for byte. */
    private static String backedUp(String dir) throws Exception {
        try (Stream<Path> files = Files.walk(new File(home, "data/remote_backup/" + dir).toPath())) {
            return files.filter(Files::isRegularFile).map(file -> {
                try {
                    return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.joining("\n"));
        }
    }

    @Test
    void twoTablesAreBackedUpAndReadBack() throws Exception {
        onFirst("/r/book/save", "{\"type\":\"BOOK\",\"title\":\"Backed Up Manual\",\"locale\":\"en\"}");
        String tables = onBackup("/r/table_backup/get_tables", null);
        assertTrue(tables.contains("\"R_BOOK\"") && tables.contains("\"R_USER\"") && !tables.contains("\"R_LOGIN\""), tables);

        JsonObject book = new JsonParser(onBackup("/r/table_backup/backup/R_BOOK", "{}")).parseObject();
        assertTrue(book.getLong("lastBackupTime") > 0 && book.getLong("size") > 0, book.render());
        onBackup("/r/table_backup/backup/R_USER", "{}");
        assertTrue(backedUp("table/R_BOOK").contains("Backed Up Manual"));
        assertTrue(backedUp("table/R_USER").contains("admin@example.com"));
        String listed = onBackup("/r/table_restore/get_tables", null);
        assertTrue(listed.contains("R_BOOK") && listed.contains("R_USER"), listed);
    }

    @Test
    void uploadFilesOfAMonthAreBackedUp() throws Exception {
        HttpResponse<String> up = TestServer.admin().send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/file/upload")))
                .header("r-type", "FILE").header("r-file-name", "minutes.txt").header("r-file-type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString("minutes of the backup meeting")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, up.statusCode(), up.body());
        LocalDate today = LocalDate.now();
        String months = onBackup("/r/upload_backup/get_directories", null);
        assertTrue(months.contains(String.format("\"%d\\/%02d\"", today.getYear(), today.getMonthValue())), months);

        String month = "{\"year\":" + today.getYear() + ",\"month\":" + today.getMonthValue() + "}";
        JsonObject done = new JsonParser(onBackup("/r/upload_backup/backup", month)).parseObject();
        assertTrue(done.getInt("count") >= 1, done.render());
        assertTrue(backedUp("upload").contains("minutes of the backup meeting"));
        assertEquals(0, new JsonParser(onBackup("/r/upload_backup/backup", month)).parseObject().getInt("count"));
    }

    @Test
    void backedUpTableIsRestoredIntoTheFirstInstance() throws Exception {
        // Restore inserts the backed-up rows, so the table starts with only the one to restore.
        JsonArray queries = new JsonParser(onFirst("/r/query_manager/list", null)).parseArray();
        for (int i = 0; i < queries.size(); i++) {
            onFirst("/r/query_manager/remove/" + queries.getObjectAt(i).getString("id"), "{}");
        }
        String id = new JsonParser(onFirst("/r/query_manager/create", "{\"name\":\"Kept Query\"}")).parseObject().getString("id");
        onBackup("/r/table_backup/backup/R_QUERY", "{}");
        onFirst("/r/query_manager/remove/" + id, "{}");
        assertTrue(!onFirst("/r/query_manager/list", null).contains("Kept Query"));

        JsonObject restored = new JsonParser(onBackup("/r/table_restore/restore/R_QUERY", "{}")).parseObject();
        assertEquals("success", restored.getString("status"), restored.render());
        assertTrue(onFirst("/r/query_manager/list", null).contains("Kept Query"));
    }
}
