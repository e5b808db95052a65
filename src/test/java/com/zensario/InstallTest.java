/*
 * Drives the installer's HTTP endpoints on the shared test server before any install has run,
 * using TestServer's get and post helpers with fresh cookie-keeping clients. One test checks that
 * the root path serves the install page. One checks that the directory check creates both folders
 * it is given. One checks that an unknown licence key is refused both when queried and when a full
 * install is posted, which leaves the install page in place.
 */
package com.zensario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** The install steps a new user goes through over HTTP, before anything is installed. */
@Order(1)
class InstallTest {

    @Test
    void installPageIsServedBeforeInstall() throws Exception {
        // TestServer.get starts the server on first use but does not install it, so the root must
        // still answer with the install page, recognised by its "eula" text.
        HttpResponse<String> page = TestServer.get(TestServer.client(), "/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("eula"), page.body());
    }

    @Test
    void checkDirectoryCreatesTheFolders() throws Exception {
        // The data and backup folders are only named under a fresh temporary root and are not
        // created here, so the final assertion shows that the endpoint created them.
        File root = Files.createTempDirectory("zensario-dirs").toFile();
        File data = new File(root, "data");
        File backup = new File(root, "backup");
        HttpResponse<String> res = TestServer.post(TestServer.client(), "/r/check_directory",
                "{\"dataDirectory\":\"" + data + "\",\"backupDirectory\":\"" + backup + "\"}");
        assertEquals(200, res.statusCode(), res.body());
        assertTrue(data.isDirectory() && backup.isDirectory());
    }

    @Test
    void madeUpLicenceKeyIsRefused() throws Exception {
        HttpClient client = TestServer.client();
        HttpResponse<String> info = TestServer.post(client, "/r/get_license_info", "{\"key\":\"MADE-UP-KEY\"}");
        assertTrue(info.body().contains("INVALID_LICENSE"), info.body());

        File root = Files.createTempDirectory("zensario-install").toFile();
        HttpResponse<String> install = TestServer.post(client, "/r/install",
                "{\"base\":{\"dataDirectory\":\"" + new File(root, "data") + "\",\"backupDirectory\":\""
                + new File(root, "backup") + "\",\"domainUrl\":\"http://127.0.0.1\"},\"key\":\"MADE-UP-KEY\","
                + "\"user\":{\"userId\":\"someone\",\"name\":\"Someone\",\"email\":\"someone@example.com\","
                + "\"password\":\"pass-1234\",\"retypePassword\":\"pass-1234\"}}");
        assertTrue(install.body().contains("INVALID_LICENSE"), install.body());
        // No module started and nobody can sign in: the install page is still what "/" shows.
        assertTrue(TestServer.get(client, "/").body().contains("eula"));
    }
}
