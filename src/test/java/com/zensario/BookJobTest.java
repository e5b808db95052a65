package com.zensario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Jobs of a signed-in writer, behind the licence check. */
@Order(2)
class BookJobTest {

    @Test
    void adminSignsInAndIsKnown() throws Exception {
        HttpClient client = TestServer.admin();
        assertEquals("false", TestServer.get(TestServer.client(), "/r/user/logined").body());
        HttpResponse<String> me = TestServer.get(client, "/r/user/logined");
        assertEquals(200, me.statusCode(), me.body());
        assertEquals("true", me.body());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        TestServer.installBehindLicence();
        HttpResponse<String> res = TestServer.post(TestServer.client(), "/r/signon/submit",
                "{\"userid\":\"" + TestServer.ADMIN_ID + "\",\"password\":\"wrong\"}");
        assertTrue(res.body().contains("LOGIN_FAILED") || res.body().contains("PASSWORD"), res.body());
    }

    @Test
    void createdBookIsListed() throws Exception {
        HttpClient client = TestServer.admin();
        HttpResponse<String> saved = TestServer.post(client, "/r/book/save",
                "{\"type\":\"BOOK\",\"title\":\"Field Guide\",\"author\":\"Tester\",\"locale\":\"en\"}");
        assertEquals(200, saved.statusCode(), saved.body());
        HttpResponse<String> page = TestServer.post(client, "/r/book/page", "{}");
        assertTrue(page.body().contains("Field Guide"), page.body());
    }
}
