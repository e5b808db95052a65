package com.zensario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.zensario.json.JsonParser;

/** The writing side: books, chapters, editor, revisions, publishing. */
@Order(4)
class DocumentJobTest {

    private static HttpResponse<String> ok(HttpResponse<String> res) {
        assertEquals(200, res.statusCode(), () -> brief(res.body()));
        return res;
    }

    /** The causes of a server error page, not the whole page. */
    static String brief(String body) {
        StringBuilder out = new StringBuilder();
        for (String line : body.split("\\\\n"))
            if (line.startsWith("Caused by") || line.contains("\\tat com.zensario") && out.length() < 3000)
                out.append(line).append('\n');
        int at = body.indexOf("\"parameter\":");
        return out.length() > 0 ? out.toString() : body.substring(Math.max(0, at), Math.min(body.length(), at + 1500));
    }

    static String newBook(HttpClient client, String title) throws Exception {
        String body = ok(TestServer.post(client, "/r/book/save",
                "{\"type\":\"BOOK\",\"title\":\"" + title + "\",\"locale\":\"en\",\"chapterTypes\":[\"toc\"]}")).body();
        return new JsonParser(body).parseObject().getString("id");
    }

    @Test
    void bookIsCreatedEditedAndViewed() throws Exception {
        HttpClient client = TestServer.admin();
        String id = newBook(client, "Draft");
        ok(TestServer.post(client, "/r/book/save",
                "{\"id\":\"" + id + "\",\"type\":\"BOOK\",\"title\":\"Final\",\"subtitle\":\"Sub\",\"locale\":\"en\"}"));
        String form = ok(TestServer.get(client, "/r/book/update/" + id)).body();
        assertTrue(form.contains("Final") && form.contains("BookForm"), form);
        String view = ok(TestServer.get(client, "/r/book/view/" + id)).body();
        assertTrue(view.contains("Final"), view);
    }

    @Test
    void chaptersAreAddedAndSorted() throws Exception {
        HttpClient client = TestServer.admin();
        String id = newBook(client, "Chapters");
        ok(TestServer.post(client, "/r/chapter/save/" + id, "{\"title\":\"One\",\"type\":\"CHAPTER\",\"hideTocLevel\":\"NONE\"}"));
        ok(TestServer.post(client, "/r/create_chapters/save/" + id,
                "[{\"title\":\"Two\",\"type\":\"CHAPTER\"},{\"title\":\"Three\",\"type\":\"APPENDIX\"}]"));
        String tree = ok(TestServer.get(client, "/r/book/get_chapters/" + id)).body();
        assertTrue(tree.indexOf("One") < tree.indexOf("Two") && tree.indexOf("Two") < tree.indexOf("Three"), tree);
        com.zensario.json.JsonArray nodes = new JsonParser(tree).parseArray();
        String order = "[\"" + nodes.getObject(2).getString("id") + "\",\"" + nodes.getObject(1).getString("id")
                + "\",\"" + nodes.getObject(0).getString("id") + "\"]";
        ok(TestServer.post(client, "/r/book/sort/" + id, order));
        tree = ok(TestServer.get(client, "/r/book/get_chapters/" + id)).body();
        assertTrue(tree.indexOf("Three") < tree.indexOf("Two") && tree.indexOf("Two") < tree.indexOf("One"), tree);
    }

    /** A new book with one chapter; returns {bookId, chapterId}. */
    static String[] newChapter(HttpClient client, String title) throws Exception {
        String id = newBook(client, title);
        ok(TestServer.post(client, "/r/create_chapters/save/" + id, "[{\"title\":\"" + title + "\",\"type\":\"CHAPTER\"}]"));
        String tree = ok(TestServer.get(client, "/r/book/get_chapters/" + id)).body();
        return new String[] { id, new JsonParser(tree).parseArray().getObject(0).getString("id") };
    }

    /** The id of the first element in an editor answer. */
    static String elementId(String html) {
        int at = html.indexOf("id=\\\"") + 5;
        return html.substring(at, html.indexOf("\\\"", at));
    }

    /** A GET (json null) or POST from the editor, which names the open chapter in a header. */
    static HttpResponse<String> editorPost(HttpClient client, String chapterId, String path, String json) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(TestServer.url(path))).header("Chapter-Id", chapterId)
                .header("editor", "editor-" + chapterId);
        return client.send(json == null ? req.GET().build() : req.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void chapterIsEditedAndRevisionsListed() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Editing");
        HttpResponse<String> page = ok(TestServer.get(client, "/r/editor/edit/" + ids[1]));
        String saved = ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"type\":\"NORMAL\",\"content\":\"<p>Hello editor</p>\"}")).body();
        assertTrue(saved.contains("Hello editor"), saved);
        String elementId = elementId(saved);
        Thread.sleep(50);
        long before = System.currentTimeMillis();
        Thread.sleep(50);
        ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"id\":\"" + elementId + "\",\"type\":\"NORMAL\",\"content\":\"<p>Changed text</p>\"}"));
        assertTrue(ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time")).body().contains("Changed text"));
        String diff = ok(TestServer.get(client, "/r/chapter_revision/diff/" + ids[1] + "/" + before + "/current_time")).body();
        assertTrue(diff.contains("\"changedCount\":1"), diff);
        String old = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/" + before)).body();
        assertTrue(old.contains("Hello editor") && !old.contains("Changed"), old);
        ok(TestServer.get(client, "/r/chapter_revision/restore/" + ids[1] + "/" + before));
        String now = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time")).body();
        assertTrue(now.contains("Hello editor") && !now.contains("Changed"), now);
        ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1], "{\"previous_id\":\"" + elementId + "\",\"type\":\"NORMAL\",\"content\":\"<p>Scratch</p>\"}"));
        assertTrue(ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time")).body().contains("Scratch"));
        ok(editorPost(client, ids[1], "/r/editor_undo/undo/" + ids[1], "{}"));
        now = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time")).body();
        assertTrue(now.contains("Hello editor") && !now.contains("Scratch"), now);
    }

    @Test
    void markdownFileBecomesAChapter() throws Exception {
        HttpClient client = TestServer.admin();
        String id = newBook(client, "Markdown");
        HttpResponse<String> res = client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/create_chapter_from_markdown/upload/" + id)))
                .header("r-file-name", "notes.md").POST(HttpRequest.BodyPublishers.ofString("# Field Notes\n\nSome *first* words.\n\n## Detail\n\nMore.\n")).build(),
                HttpResponse.BodyHandlers.ofString());
        String list = ok(res).body();
        assertTrue(list.contains("Field Notes"), list);
    }

    @Test
    void publishedBookIsReadAnonymously() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Public");
        ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1], "{\"type\":\"NORMAL\",\"content\":\"<p>Open words</p>\"}"));
        HttpClient anonymous = TestServer.client();
        String hidden = TestServer.get(anonymous, "/r/viewer/chapters/" + ids[0]).body();
        assertTrue(!hidden.contains(ids[1]), hidden);
        ok(TestServer.post(client, "/r/publishing/update/" + ids[0], "{\"isPublic\":true,\"type\":\"ALWAYS_PRESENT\",\"linkType\":\"default\"}"));
        String chapters = ok(TestServer.get(anonymous, "/r/viewer/chapters/" + ids[0])).body();
        assertTrue(chapters.contains(ids[1]), chapters);
        String content = ok(anonymous.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/viewer/content/" + ids[0] + "/" + ids[1])))
                .header("X-Requested-With", "XMLHttpRequest").GET().build(), HttpResponse.BodyHandlers.ofString())).body();
        assertTrue(content.contains("Open words"), content);
    }

    @Test
    void outlineIsBuiltIntoABook() throws Exception {
        HttpClient client = TestServer.admin();
        String outline = ok(TestServer.post(client, "/r/outline/save", "{\"name\":\"Plan\",\"locale\":\"en\"}")).body();
        String outlineId = new JsonParser(outline).parseObject().getString("id");
        ok(TestServer.post(client, "/r/outline/add_item/" + outlineId, "{\"title\":\"Opening\",\"parentId\":\"" + outlineId + "\"}"));
        String built = ok(TestServer.post(client, "/r/outline/build/" + outlineId, "{\"title\":\"Planned Book\"}")).body();
        String bookId = new JsonParser(built).parseObject().getString("id");
        String tree = ok(TestServer.get(client, "/r/book/get_chapters/" + bookId)).body();
        assertTrue(tree.contains("Opening"), tree);
    }

    @Test
    void glossaryTermIsListed() throws Exception {
        HttpClient client = TestServer.admin();
        ok(TestServer.post(client, "/r/glossary/save", "{\"name\":\"Words\",\"description\":\"d\"}"));
        String page = ok(TestServer.get(client, "/r/glossary/load")).body();
        assertTrue(page.contains("Words"), page);
        ok(TestServer.post(client, "/r/term_entry/create", "{\"name\":\"Kernel\",\"description\":\"core\",\"locale\":\"en\"}")).body();
        String terms = ok(TestServer.get(client, "/r/glossary/get_all_terms/en")).body();
        assertTrue(terms.contains("Kernel"), terms);
    }

    @Test
    void commentIsPostedOnAChapter() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Commented");
        String made = ok(TestServer.post(client, "/r/comment/create",
                "{\"category\":\"CHAPTER\",\"subject\":\"" + ids[1] + "\",\"content\":\"Nice chapter\",\"type\":\"BOOK\"}")).body();
        String comment = new JsonParser(made).parseObject().getString("id");
        ok(TestServer.post(client, "/r/comment/reply/" + comment, "{\"content\":\"Thanks\"}"));
        // A comment with replies is only marked removed, so the thread stays readable.
        assertTrue(ok(TestServer.post(client, "/r/comment/remove/" + comment, "{}")).body().contains("REMOVED"));
        String tree = ok(TestServer.get(client, "/r/comment/load/" + ids[1])).body();
        assertTrue(tree.contains("Thanks") && !tree.contains("Nice chapter"), tree);
    }

    @Test
    void todoIsOpenedAndClosed() throws Exception {
        HttpClient client = TestServer.admin();
        String id = newBook(client, "Tasks");
        String todo = ok(TestServer.post(client, "/r/todo/create/" + id, "{\"description\":\"Check figures\"}")).body();
        String todoId = new JsonParser(todo).parseObject().getString("id");
        ok(TestServer.post(client, "/r/todo/close/" + todoId, "{}"));
        String got = ok(TestServer.get(client, "/r/document_progress/load/" + id)).body();
        assertTrue(got.contains("Check figures") && got.contains("CLOSED"), got);
    }

    @Test
    void writesAreRefusedOutsideTheirRules() throws Exception {
        HttpClient client = TestServer.admin();
        String[] a = newChapter(client, "Mine");
        String[] b = newChapter(client, "Other");
        HttpResponse<String> anonymous = TestServer.post(TestServer.client(), "/r/book/save", "{\"type\":\"BOOK\",\"title\":\"Nobody\"}");
        assertTrue(anonymous.statusCode() != 200 || !anonymous.body().contains("\"id\""), anonymous.body());
        // A chapter of another book cannot be saved through this book.
        assertEquals(401, TestServer.post(client, "/r/chapter/save/" + a[0],
                "{\"id\":\"" + b[1] + "\",\"title\":\"Stolen\",\"type\":\"CHAPTER\"}").statusCode());
        // The editor inserts only between neighbouring elements.
        HttpResponse<String> unlinked = editorPost(client, a[1], "/r/editor_text/save/" + a[1],
                "{\"previous_id\":\"nowhere\",\"type\":\"NORMAL\",\"content\":\"<p>x</p>\"}");
        assertTrue(unlinked.statusCode() != 200 && unlinked.body().contains("ELEMENT_UNLINKED"), brief(unlinked.body()));
    }

    @Test
    void removedElementIsRestored() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Removal");
        String ch = ids[1];
        String element = elementId(ok(editorPost(client, ch, "/r/editor_text/save/" + ch, "{\"type\":\"NORMAL\",\"content\":\"<p>Keep me</p>\"}")).body());
        String history = ok(TestServer.get(client, "/r/element_revision/load/" + element)).body();
        ok(editorPost(client, ch, "/r/editor/remove", "{\"elements\":[{\"id\":\"" + element + "\"}]}"));
        assertTrue(!ok(TestServer.get(client, "/r/chapter_revision/view/" + ch + "/current_time")).body().contains("Keep me"));
        String gone = ok(TestServer.get(client, "/r/element_revision/load/" + element)).body();
        assertTrue(gone.contains("delete_revision"), gone); // found through its revision rows
        String removed = ok(editorPost(client, ch, "/r/editor_revision/get_detail_list_of_removed_element/" + ch + "/0/current_time", null)).body();
        String key = new JsonParser(removed).parseArray().getObject(0).getString("id");
        String back = ok(editorPost(client, ch, "/r/editor_revision/restore_removed_element", "{\"id\":\"" + key + "\"}")).body();
        String now = ok(TestServer.get(client, "/r/chapter_revision/view/" + ch + "/current_time")).body();
        assertTrue(now.contains("Keep me") && now.contains(element), now);
    }

    @Test
    void taggedVersionIsPublishedAndRead() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Tagged");
        String element = elementId(ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1], "{\"type\":\"NORMAL\",\"content\":\"<p>Frozen words</p>\"}")).body());
        String work = ok(TestServer.post(client, "/r/tag/save/" + ids[0], "{\"name\":\"v1\",\"edition\":\"1\",\"link\":\"tagged-v1\"}")).body();
        String uuid = new JsonParser(work).parseObject().getString("uuid");
        String state = "";
        for (int i = 0; i < 100 && !state.contains("\"completed\":true"); i++, Thread.sleep(100))
            state = ok(TestServer.get(client, "/r/work/monitor/" + uuid)).body();
        String view = ok(TestServer.get(client, "/r/book/view/" + ids[0])).body();
        com.zensario.json.JsonArray tags = new JsonParser(view).parseObject().getObject("data").getObject("book").getArray("tags");
        assertEquals("v1", tags.getObject(0).getString("name"), view);
        String tag = tags.getObject(0).getString("id");
        // Later edits stay out of the frozen version, which readers see once it is published.
        ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1], "{\"id\":\"" + element + "\",\"type\":\"NORMAL\",\"content\":\"<p>Later words</p>\"}"));
        ok(TestServer.post(client, "/r/publishing/update/" + ids[0], "{\"isPublic\":true,\"type\":\"TIME_TAG\",\"tag\":\"" + tag + "\",\"linkType\":\"default\"}"));
        HttpClient anonymous = TestServer.client();
        String chapters = ok(TestServer.get(anonymous, "/r/viewer/chapters/" + tag)).body();
        String chapter = new JsonParser(chapters).parseArray().getObject(0).getString("id");
        String content = ok(anonymous.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/viewer/content/" + tag + "/" + chapter)))
                .header("X-Requested-With", "XMLHttpRequest").GET().build(), HttpResponse.BodyHandlers.ofString())).body();
        assertTrue(content.contains("Frozen words") && !content.contains("Later words"), content);
    }

    @Test
    void revisionsWithHeadingAndCaptionAreViewedAndCompared() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Pumps");
        String heading = elementId(ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"type\":\"HEADING1\",\"content\":\"Priming the pump\"}")).body());
        ok(editorPost(client, ids[1], "/r/editor_image/save/" + ids[1], "{\"previous_id\":\"" + heading
                + "\",\"type\":\"IMAGE\",\"mode\":\"url\",\"content\":\"http://127.0.0.1/pump.png\",\"caption\":\"Pump diagram\"}"));
        Thread.sleep(50);
        long before = System.currentTimeMillis();
        Thread.sleep(50);
        ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"id\":\"" + heading + "\",\"type\":\"HEADING1\",\"content\":\"Priming the valve\"}"));
        String now = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time")).body();
        assertTrue(now.contains("Priming the valve") && now.contains("Pump diagram"), now);
        String old = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/" + before)).body();
        assertTrue(old.contains("Priming the pump") && old.contains("Pump diagram"), old);
        String diff = ok(TestServer.get(client, "/r/chapter_revision/diff/" + ids[1] + "/" + before + "/current_time")).body();
        assertTrue(diff.contains("\"changedCount\":1") && diff.contains("Pump diagram"), diff);
    }

    @Test
    void bookAndProjectSettingsReadBack() throws Exception {
        HttpClient client = TestServer.admin();
        String id = newBook(client, "Settings");
        ok(TestServer.post(client, "/r/book/save", "{\"id\":\"" + id + "\",\"type\":\"BOOK\",\"title\":\"Settings\",\"subtitle\":\"Second\","
                + "\"locale\":\"en_GB\",\"disablePdfDownload\":true,\"themeColor\":\"#112233\",\"icon\":\"rocket\"}"));
        String form = ok(TestServer.get(client, "/r/book/update/" + id)).body();
        assertTrue(form.contains("\"disablePdfDownload\":true") && form.contains("#112233") && form.contains("\"icon\":\"rocket\"")
                && form.contains("\"locale\":\"en_GB\""), form);
        ok(TestServer.post(client, "/r/project/save", "{\"name\":\"Opened folder\",\"themeColor\":\"#445566\",\"opened\":true}"));
        assertTrue(ok(TestServer.get(client, "/r/project/get_all")).body().contains("\"name\":\"Opened folder\",\"color\":\"#445566\""));
    }

    @Test
    void hyphenationPatternForACountryIsListed() throws Exception {
        HttpClient client = TestServer.admin();
        String up = ok(client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/hyphenation_pattern/upload/en_GB")))
                .header("r-file-name", "hyph-en-gb.tex").POST(HttpRequest.BodyPublishers.ofString("\\patterns{\n.ab1c\n}\n")).build(),
                HttpResponse.BodyHandlers.ofString())).body();
        String id = new JsonParser(up).parseObject().getString("id");
        ok(TestServer.post(client, "/r/hyphenation_pattern/update/" + id, "{\"exceptions\":\"ta-ble\"}"));
        String list = ok(TestServer.get(client, "/r/hyphenation_pattern/load")).body();
        assertTrue(list.contains("\"locale\":\"en_GB\"") && list.contains("ta-ble"), list);
    }
}
