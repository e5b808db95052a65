/*
 * Starts a throwaway MariaDB server on a free loopback port and puts the test server into
 * migration mode. It then calls the migration endpoints in order: test the connection, load the
 * schema, start the copy, and poll per-table progress. The result is checked directly against
 * MariaDB over JDBC, both by table presence and by row count. The finally block restores the usual
 * controllers, stops the database process and deletes its folder.
 */
package com.zensario;

import static com.zensario.TestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.zensario.base.controller.ControllerRegistry;
import com.zensario.base.controller.ControllerScanner;
import com.zensario.base.domain.AppRegistry;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.migration.MigrationManager;

/**
 * Migration mode: the test server's data moves to a MariaDB server (Debian's mariadb-server) that
 * the test starts on a loopback port in a temporary data folder. Runs last: migration mode swaps
 * the controllers, and the test puts them back.
 */
@Order(Integer.MAX_VALUE)
class MigrationJobTest {

    private static final String PROPERTY = "3rabbitz.database_migration";

    @Test
    void migrationToMariaDbCopiesEveryTable() throws Exception {
        File mariadbd = new File("/usr/sbin/mariadbd");
        // Without an executable server binary, the test is skipped rather than failed.
        Assumptions.assumeTrue(mariadbd.canExecute(), "Debian's mariadb-server is not installed");
        HttpClient admin = TestServer.admin();
        File dir = Files.createTempDirectory("zensario-mariadb").toFile();
        // Both the data-folder setup and the server run as the current OS user.
        String user = "--user=" + System.getProperty("user.name");
        Process db = null;
        try {
            assertEquals(0, new ProcessBuilder("mariadb-install-db", "--no-defaults", "--auth-root-authentication-method=normal",
                    "--skip-test-db", "--datadir=" + dir + "/data", user).redirectErrorStream(true)
                    .redirectOutput(new File(dir, "install.log")).start().waitFor());
            int port;
            // Binding port 0 and then closing the socket finds a port that was free a moment ago,
            // which the server then takes.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            db = new ProcessBuilder(mariadbd.getPath(), "--no-defaults", "--datadir=" + dir + "/data", "--port=" + port,
                    "--bind-address=127.0.0.1", "--socket=" + dir + "/sock", "--pid-file=" + dir + "/pid", user,
                    "--character-set-server=utf8mb4", "--collation-server=utf8mb4_general_ci")
                    .redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
            // createDatabaseIfNotExist makes the first connection create the zensario schema,
            // which the later table lookup reads.
            String url = "jdbc:mysql://127.0.0.1:" + port + "/zensario?createDatabaseIfNotExist=true";
            // Waits for the server to accept connections, with up to 300 tries 100 ms apart, about
            // 30 seconds in all. The loop ends without failing, so a server that is still down
            // shows up in the next request.
            for (int i = 0; i < 300; i++) {
                try (Connection c = DriverManager.getConnection(url, "root", "")) {
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            String target = "{\"type\":\"MY_SQL\",\"url\":\"" + url + "\",\"username\":\"root\",\"password\":\"\"}";

            // This property, together with startMigrationMode, swaps in the migration controllers.
            // The finally block clears the property and registers the usual controllers again.
            System.setProperty(PROPERTY, "true");
            MigrationManager.startMigrationMode();
            JsonObject connection = new JsonParser(ok(TestServer.post(admin, "/r/database_migration/test_connection", target))).parseObject();
            assertEquals("MySQL", connection.getString("name"), connection.toString());
            String loaded = ok(TestServer.post(admin, "/r/database_migration/load_schema", target));
            assertTrue(loaded.contains("\"loaded\":true"), loaded);
            ok(TestServer.post(admin, "/r/database_migration/migrate", target));
            JsonArray rates = null;
            // Polls every 100 ms for up to 600 rounds, about a minute, and stops once no table
            // reports WAITING or STARTED. rates keeps the last answer for the checks below.
            for (int i = 0; i < 600; i++) {
                String body = ok(TestServer.get(admin, "/r/database_migration/get_rate"));
                rates = new JsonParser(body).parseArray();
                if (!body.contains("WAITING") && !body.contains("STARTED")) break;
                Thread.sleep(100);
            }

            // Table names are upper-cased to match the names in the progress list, and the sorted
            // set keeps the failure message readable.
            Set<String> targetTables = new TreeSet<>();
            try (Connection c = DriverManager.getConnection(url, "root", "");
                 ResultSet rs = c.getMetaData().getTables("zensario", null, "%", new String[] { "TABLE" })) {
                while (rs.next()) targetTables.add(rs.getString("TABLE_NAME").toUpperCase());
                // Each table in the progress list must exist on the target and be COMPLETED, and
                // its row count must equal the reported total; for example, a total of 12 needs
                // COUNT(*) to be 12.
                for (int i = 0; i < rates.size(); i++) {
                    JsonObject rate = rates.getObject(i);
                    String table = rate.getString("name");
                    assertTrue(targetTables.contains(table), table + " missing on MariaDB; it has " + targetTables);
                    assertEquals("COMPLETED", rate.getString("status"), rate.toString());
                    try (ResultSet count = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
                        count.next();
                        assertEquals(rate.getLong("total"), count.getLong(1), table);
                    }
                }
                try (ResultSet users = c.createStatement().executeQuery("SELECT R_EMAIL FROM R_USER WHERE R_USERID = 'admin'")) {
                    assertTrue(users.next());
                    assertEquals("admin@example.com", users.getString(1));
                }
            }
        } finally {
            System.clearProperty(PROPERTY);
            // Clearing the registry and scanning every app's controllers again puts back what
            // migration mode replaced, for the other test classes that share the server.
            ControllerRegistry.reset();
            for (var app : AppRegistry.getAllApps())
                for (String controller : new ControllerScanner().listControllers(app))
                    ControllerRegistry.registerController(Class.forName(controller));
            // Calling destroy and then waitFor lets the server process exit before its data folder
            // is deleted.
            if (db != null) {
                db.destroy();
                db.waitFor();
            }
            FileUtils.deleteQuietly(dir);
        }
    }
}
