package com.zensario;

import static com.zensario.TestServer.awaitWork;
import static com.zensario.TestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.Publishing;
import com.zensario.json.JsonParser;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.visual.domain.VisualPage;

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

    @Test
    void anotherWritersBookAndUploadsStayOutOfReach() throws Exception {
        HttpClient owner = TestServer.admin();
        String book = DocumentJobTest.newBook(owner, "a24 Own");
        ok(PlatformJobTest.createUser(owner, "a24writer"));
        HttpClient writer = TestServer.signIn("a24writer", "Pass-word-12");
        assertEquals("true", ok(TestServer.get(writer, "/r/user/logined")));
        ok(TestServer.post(owner, "/r/document_build_controller/memorize/" + book, "[\"pdf\"]"));
        assertEquals(401, TestServer.post(writer, "/r/document_build_controller/memorize/" + book, "[\"epub\"]").statusCode());
        String form = ok(TestServer.get(owner, "/r/document_build_controller/get/" + book));
        assertTrue(form.contains("\"pdf\":true") && !form.contains("\"epub\":true"), form);
        HttpRequest word = HttpRequest.newBuilder(URI.create(TestServer.url("/r/import_from_file/upload/" + book))).header("r-file-name", "a24.docx")
                .POST(HttpRequest.BodyPublishers.ofByteArray(BackupJobTest.docx("a24 Taken", "Not yours."))).build();
        assertEquals(401, writer.send(word, HttpResponse.BodyHandlers.ofString()).statusCode());
        String chapters = ok(TestServer.get(owner, "/r/book/get_chapters/" + book));
        assertTrue(!chapters.contains("a24 Taken"), chapters);
        HttpRequest file = HttpRequest.newBuilder(URI.create(TestServer.url("/r/file/upload"))).header("r-file-name", "a24.txt")
                .header("r-type", "FILE").header("r-file-type", "text/plain").POST(HttpRequest.BodyPublishers.ofString("a24 plan")).build();
        String upload = new JsonParser(ok(owner.send(file, HttpResponse.BodyHandlers.ofString()))).parseObject().getString("id");
        assertEquals(401, TestServer.get(writer, "/r/import_from_file/get_temp_image/" + upload).statusCode());
        assertEquals("a24 plan", ok(TestServer.get(owner, "/r/import_from_file/get_temp_image/" + upload)));
    }

    @Test
    void removedTagTakesItsChapterFilesAlong() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = DocumentJobTest.chapterWith(client, "Tag files", "<p>Frozen</p>");
        awaitWork(client, ok(TestServer.post(client, "/r/tag/save/" + ids[0], "{\"name\":\"v1\",\"edition\":\"1\"}")));
        String tag = new JsonParser(ok(TestServer.get(client, "/r/book/view/" + ids[0]))).parseObject().getObject("data")
                .getObject("book").getArray("tags").getObject(0).getString("id");
        RequestContext.open();
        try {
            String chapter = ModelQueries.findAll(Chapter.class, Condition.ofPairs("R_BOOK_ID", tag)).get(0).getId();
            ExportFile.createPdf(chapter).insert(); // as the PDF of the tag's chapter is stored
            ExportFile.createPdfForPublishing(ids[1], ModelQueries.findById(Publishing.class, tag)).insert(); // as a reader's download is
            ok(TestServer.post(client, "/r/tag/remove/" + tag, "{}"));
            assertEquals(0, ModelQueries.count(ExportFile.class, Condition.ofPairs("R_REFERENCE", chapter)));
            assertEquals(0, ModelQueries.count(ExportFile.class, Condition.ofPairs("R_PUBLISHING_ID", tag)));
        } finally {
            RequestContext.close();
        }
    }

    @Test
    void bannerForPublishedPagesShowsOnAPublishedPage() throws Exception {
        HttpClient client = TestServer.admin();
        String page = new JsonParser(ok(TestServer.post(client, "/r/web_page_setting/create", "{\"type\":\"PAGE\",\"name\":\"News\",\"locale\":\"en\"}")))
                .parseObject().getString("id");
        ok(TestServer.post(client, "/r/web_page_editor/save/" + page, "{\"code\":\"<div><r-banner></r-banner><p>Today</p></div>\"}"));
        ok(TestServer.post(client, "/r/publishing_manager/save", "{\"id\":\"" + page + "\",\"type\":\"WEB_PAGE\",\"isPublic\":true,\"link\":\"news-page\"}"));
        ok(TestServer.post(client, "/r/banner/save", "{\"type\":[\"WEB_VIEWER\"],\"name\":\"Open day\",\"state\":true,\"locale\":\"en\","
                + "\"content\":\"Doors open at nine\",\"target\":\"SELECTED\",\"pageTarget\":\"PUBLISHED\"}"));
        Preference.SUPPORT_TAG_PUBLISHING.setBoolean(true);
        try {
            String shown = ok(TestServer.get(TestServer.client(), "/news-page"));
            assertTrue(shown.contains("Doors open at nine"), shown);
        } finally {
            Preference.SUPPORT_TAG_PUBLISHING.setBoolean(false);
        }
    }

    @Test
    void visualFolderIsNotMovedUnderItselfOrIntoAnotherBook() throws Exception {
        HttpClient client = TestServer.admin();
        String book = TestServer.json(TestServer.post(client, "/r/book/save", "{\"type\":\"VISUAL\",\"title\":\"xe Boards\",\"locale\":\"en\"}")).getString("id");
        String other = TestServer.json(TestServer.post(client, "/r/book/save", "{\"type\":\"VISUAL\",\"title\":\"xe Others\",\"locale\":\"en\"}")).getString("id");
        String outer = TestServer.json(TestServer.post(client, "/r/visual_page_folder/create/" + book, "{\"title\":\"xe Outer\"}")).getString("id");
        String inner = TestServer.json(TestServer.post(client, "/r/visual_page_folder/create/" + book, "{\"title\":\"xe Inner\"}")).getString("id");
        String elsewhere = TestServer.json(TestServer.post(client, "/r/visual_page_folder/create/" + other, "{\"title\":\"xe Elsewhere\"}")).getString("id");
        ok(TestServer.post(client, "/r/visual_page_folder/move/" + inner, "{\"targetId\":\"" + outer + "\"}"));
        assertTrue(TestServer.post(client, "/r/visual_page_folder/move/" + outer, "{\"targetId\":\"" + inner + "\"}").statusCode() >= 400);
        assertTrue(TestServer.post(client, "/r/visual_page_folder/move/" + outer, "{\"targetId\":\"" + outer + "\"}").statusCode() >= 400);
        assertTrue(TestServer.post(client, "/r/visual_page_folder/move/" + outer, "{\"targetId\":\"" + elsewhere + "\"}").statusCode() >= 400);
        RequestContext.open();
        try {
            assertEquals(null, VisualPage.findById(outer).getParentId());
        } finally {
            RequestContext.close();
        }
    }
}
