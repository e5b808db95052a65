/*
 * End-to-end tests that drive the server over HTTP as the administrator, as a second signed-in
 * writer or as an anonymous client. Tests create records through the /r/ routes, read the new ids
 * out of the JSON answers with JsonParser, and feed those ids into the paths and bodies of later
 * requests before checking status codes or text. TestServer supplies the clients and request
 * helpers, while DocumentJobTest and PlatformJobTest supply helpers for books, chapters, editor
 * requests and users. One test also takes a chapter lock from EditorLockRegistry directly, so that
 * an editor request is held back while the lock is taken.
 */
package com.zensario;

import static com.zensario.TestServer.awaitWork;
import static com.zensario.TestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.zensario.book.domain.Chapter;
import com.zensario.editor.controller.EditorLockRegistry;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

/** Content jobs: web pages, blog, video, visual pages, book copy and delete, search, branches. */
@Order(8)
class ContentJobTest {

    /**
     * Parses an answer body as one JSON object. Callers mostly use it to read the id of the record
     * that a create or save answer returns.
     */
    private static JsonObject obj(String body) {
        return new JsonParser(body).parseObject();
    }

    /**
     * Follows one page from creation to removal. The id from the create answer is reused for the
     * editor save, for the three read routes, for the anonymous read and for the removal. After
     * the removal the module route answers 404.
     */
    @Test
    void webPageIsWrittenAndServed() throws Exception {
        HttpClient client = TestServer.admin();
        String id = obj(ok(TestServer.post(client, "/r/web_page_setting/create",
                "{\"type\":\"PAGE\",\"name\":\"Landing\",\"locale\":\"en\",\"project\":\"root\"}"))).getString("id");
        ok(TestServer.post(client, "/r/web_page_editor/save/" + id, "{\"code\":\"<div><p>Welcome here</p></div>\"}"));
        assertTrue(ok(TestServer.get(client, "/r/web_page_editor/get/" + id + "/html")).contains("Welcome here"));
        assertTrue(ok(TestServer.get(client, "/r/web_page/get_module/" + id)).contains("Welcome here"));
        assertTrue(ok(TestServer.get(client, "/r/web_page/load/" + id)).contains("Welcome here"));
        // Unpublished pages are closed to anonymous readers.
        assertEquals(401, TestServer.get(TestServer.client(), "/r/web_page/load/" + id).statusCode());
        ok(TestServer.post(client, "/r/web_page_setting/remove/" + id, "{}"));
        assertEquals(404, TestServer.get(client, "/r/web_page/get_module/" + id).statusCode());
    }

    @Test
    void webPageIsPublishedAndItsImageAssetServed() throws Exception {
        HttpClient client = TestServer.admin();
        String id = obj(ok(TestServer.post(client, "/r/web_page_setting/create", "{\"type\":\"PAGE\",\"name\":\"Home\",\"locale\":\"en\"}"))).getString("id");
        ok(TestServer.post(client, "/r/web_page_editor/save/" + id, "{\"code\":\"<div><p>Open to all</p></div>\"}"));
        // Publishing with the link home-page is what makes the page reachable at the root path
        // /home-page without signing in, which the anonymous read next checks.
        ok(TestServer.post(client, "/r/publishing_manager/save", "{\"id\":\"" + id + "\",\"type\":\"WEB_PAGE\",\"isPublic\":true,\"link\":\"home-page\"}"));
        HttpClient anonymous = TestServer.client();
        assertTrue(ok(TestServer.get(anonymous, "/home-page")).contains("Open to all"));
        // The upload goes through the raw client because its metadata travels in the r-type,
        // r-file-name and r-file-type headers and the body is the file content itself. The id of
        // the uploaded file is then turned into a web page image asset.
        HttpResponse<String> up = client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/file/upload")))
                .header("r-type", "FILE").header("r-file-name", "logo.png").header("r-file-type", "image/png")
                .POST(HttpRequest.BodyPublishers.ofString("png bytes")).build(), HttpResponse.BodyHandlers.ofString());
        ok(TestServer.get(client, "/r/web_page_image_asset/create/" + obj(ok(up)).getString("id")));
        String assets = ok(TestServer.get(client, "/r/web_page_image_asset/load"));
        // The asset list is read as a JSON array and its first entry is taken, so the test relies
        // on the new asset being at index 0.
        String asset = new JsonParser(assets).parseArray().getObject(0).getString("id");
        HttpResponse<String> image = TestServer.get(anonymous, "/r/wp/" + asset);
        assertEquals("png bytes", ok(image));
        // 31536000 seconds is 365 × 86400, which is one year, so the image answer must carry a
        // long-lived cache header.
        assertTrue(image.headers().firstValue("Cache-Control").orElse("").contains("31536000"));
        // The page id is not an asset id, so the asset route answers 404 for it even though the
        // page exists.
        assertEquals(404, TestServer.get(anonymous, "/r/wp/" + id).statusCode());
    }

    @Test
    void blogPostIsReadAnonymouslyOncePublished() throws Exception {
        HttpClient client = TestServer.admin();
        String blog = obj(ok(TestServer.post(client, "/r/blog_manager/save", "{\"title\":\"Diary\",\"locale\":\"en\"}"))).getString("id");
        String post = obj(ok(TestServer.post(client, "/r/post/save",
                "{\"bookId\":\"" + blog + "\",\"title\":\"First entry\"}"))).getString("id");
        // Two steps make the post readable anonymously: the post is published within the blog, and
        // the blog itself is published under the link diary.
        ok(TestServer.post(client, "/r/post/publish/" + blog + "/" + post, "{}"));
        ok(TestServer.post(client, "/r/publishing_manager/save",
                "{\"id\":\"" + blog + "\",\"type\":\"BLOG\",\"isPublic\":true,\"link\":\"diary\"}"));
        HttpClient anonymous = TestServer.client();
        // Three public routes must then serve the blog: the single post, the first page of the
        // post list, and the blog path with the post id, whose answer carries the blog title.
        assertTrue(ok(TestServer.get(anonymous, "/diary/post/" + post)).contains("First entry"));
        assertTrue(ok(TestServer.get(anonymous, "/diary/posts/1")).contains("First entry"));
        assertTrue(ok(TestServer.get(anonymous, "/diary/" + post)).contains("Diary"));
        // A post not yet published stays hidden from anonymous readers.
        String draft = obj(ok(TestServer.post(client, "/r/post/save",
                "{\"bookId\":\"" + blog + "\",\"title\":\"Draft entry\"}"))).getString("id");
        assertEquals(404, TestServer.get(anonymous, "/diary/" + draft).statusCode());
        assertTrue(!ok(TestServer.get(anonymous, "/diary/posts/1")).contains("Draft entry"));
        // A request whose User-Agent names a crawler must still get a page that lists the
        // published post and leaves out the draft saved above.
        String crawled = ok(anonymous.send(HttpRequest.newBuilder(URI.create(TestServer.url("/diary")))
                .header("User-Agent", "Googlebot/2.1").GET().build(), HttpResponse.BodyHandlers.ofString()));
        assertTrue(crawled.contains("First entry") && !crawled.contains("Draft entry"), crawled);
    }

    @Test
    void videoClipIsAddedAndListed() throws Exception {
        HttpClient client = TestServer.admin();
        // Clips are saved under the book id, with the kind CLIP or GROUP given in the path.
        String book = obj(ok(TestServer.post(client, "/r/video_manager/save", "{\"title\":\"Films\",\"locale\":\"en\"}"))).getString("id");
        ok(TestServer.post(client, "/r/clip/save/" + book + "/CLIP",
                "{\"title\":\"Intro clip\",\"description\":\"d\"}"));
        ok(TestServer.post(client, "/r/clip/save/" + book + "/GROUP", "{\"title\":\"Part one\"}"));
        JsonArray clips = new JsonParser(ok(TestServer.get(client, "/r/clip/get_clips/" + book))).parseArray();
        // The listing is expected to put the group Part one before the clip Intro clip, even
        // though the clip was saved first. The indexes 0 and 1 depend on that order, and the title
        // check on the next line confirms it.
        String group = clips.getObject(0).getString("id"), clip = clips.getObject(1).getString("id");
        assertEquals("Intro clip", clips.getObject(1).getString("title"));
        // Saving with a group field places the new Scene clip inside Part one. That is what makes
        // the removal of the group fail below.
        ok(TestServer.post(client, "/r/clip/save/" + book + "/CLIP", "{\"title\":\"Scene\",\"group\":\"" + group + "\"}"));
        // A group that still holds clips cannot be removed; a single clip can.
        assertTrue(TestServer.post(client, "/r/clip/remove/" + group, "{}").statusCode() >= 400);
        ok(TestServer.post(client, "/r/clip/remove/" + clip, "{}"));
        String left = ok(TestServer.get(client, "/r/clip/get_clips/" + book));
        // After the removals the group and its clip remain, and only the lone clip is gone.
        assertTrue(left.contains("Part one") && left.contains("Scene") && !left.contains("Intro clip"), left);
    }

    @Test
    void anotherWritersBlogAndVideoStayOutOfReach() throws Exception {
        HttpClient admin = TestServer.admin();
        String blog = obj(ok(TestServer.post(admin, "/r/blog_manager/save", "{\"title\":\"c24 Diary\",\"locale\":\"en\"}"))).getString("id");
        String post = obj(ok(TestServer.post(admin, "/r/post/save", "{\"bookId\":\"" + blog + "\",\"title\":\"c24 entry\"}"))).getString("id");
        String films = obj(ok(TestServer.post(admin, "/r/video_manager/save", "{\"title\":\"c24 Films\",\"locale\":\"en\"}"))).getString("id");
        ok(TestServer.post(admin, "/r/clip/save/" + films + "/CLIP", "{\"title\":\"c24 clip\"}"));
        String clip = new JsonParser(ok(TestServer.get(admin, "/r/clip/get_clips/" + films))).parseArray().getObject(0).getString("id");
        // A video file is uploaded and attached to the clip with set_clip, so the stream route at
        // the end has content to serve.
        HttpResponse<String> up = admin.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/file/upload")))
                .header("r-type", "FILE").header("r-file-name", "c24.mp4").header("r-file-type", "video/mp4")
                .POST(HttpRequest.BodyPublishers.ofString("c24 frames")).build(), HttpResponse.BodyHandlers.ofString());
        ok(TestServer.post(admin, "/r/clip/set_clip/" + clip + "/" + obj(ok(up)).getString("id"), "{}"));
        ok(PlatformJobTest.createUser(admin, "c24writer"));
        HttpClient writer = TestServer.signIn("c24writer", "Pass-word-12");
        // A writer still makes books of their own, but may not save over another writer's.
        String own = obj(ok(TestServer.post(writer, "/r/video_manager/save", "{\"title\":\"c24 Mine\",\"locale\":\"en\"}"))).getString("id");
        ok(TestServer.post(writer, "/r/blog_manager/save", "{\"title\":\"c24 My diary\",\"locale\":\"en\"}"));
        // Each refused call reuses an id the admin owns: saving over the blog, the films or the
        // post, adding a post to the blog, and reordering the clip all answer 401.
        assertEquals(401, TestServer.post(writer, "/r/blog_manager/save", "{\"id\":\"" + blog + "\",\"title\":\"c24 taken\"}").statusCode());
        assertEquals(401, TestServer.post(writer, "/r/video_manager/save", "{\"id\":\"" + films + "\",\"title\":\"c24 taken\"}").statusCode());
        assertEquals(401, TestServer.post(writer, "/r/post/save", "{\"id\":\"" + post + "\",\"title\":\"c24 taken\"}").statusCode());
        assertEquals(401, TestServer.post(writer, "/r/post/save", "{\"bookId\":\"" + blog + "\",\"title\":\"c24 added\"}").statusCode());
        assertEquals(401, TestServer.post(writer, "/r/clip/sort", "[{\"id\":\"" + clip + "\"}]").statusCode());
        // Pairing the writer's own book id with the admin's clip id does not reach the clip, and
        // the stream answers 404 instead of the file.
        assertEquals(404, TestServer.get(writer, "/r/video/" + own + "/" + clip + "/stream/1").statusCode());
        // The same sort call succeeds for the owner, and the stream under the right book returns
        // the uploaded bytes. This shows that the 401 and 404 above come from ownership, not from
        // a malformed request.
        ok(TestServer.post(admin, "/r/clip/sort", "[{\"id\":\"" + clip + "\"}]"));
        assertEquals("c24 frames", ok(TestServer.get(admin, "/r/video/" + films + "/" + clip + "/stream/1")));
    }

    @Test
    void imageIsSavedInternallyOnlyWhenNoOtherEditorRequestHoldsTheChapter() throws Exception {
        HttpClient client = TestServer.admin();
        HttpResponse<String> up = client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/file/upload")))
                .header("r-type", "FILE").header("r-file-name", "shot.png").header("r-file-type", "image/png")
                .POST(HttpRequest.BodyPublishers.ofString("png bytes")).build(), HttpResponse.BodyHandlers.ofString());
        // newChapter returns the book id and the chapter id. ids[1] is the chapter that the editor
        // headers name.
        String[] ids = DocumentJobTest.newChapter(client, "Gallery");
        // The image is saved by url, pointing at the server's own /r/image/get route for the
        // upload. The answer is editor html that holds the element id and its version.
        String saved = ok(DocumentJobTest.editorPost(client, ids[1], "/r/editor_image/save/" + ids[1], "{\"type\":\"IMAGE\",\"mode\":\"url\",\"content\":\""
                + TestServer.url("/r/image/get/" + obj(ok(up)).getString("id")) + "\"}"));
        // The answer is JSON, so the quotes inside its html are escaped. The pattern matches the
        // literal text data-version= followed by a backslash, a quote and digits; for
        // data-version=\"3 group 1 is 3.
        Matcher version = Pattern.compile("data-version=\\\\\"(\\d+)").matcher(saved);
        assertTrue(version.find(), saved);
        // The test builds a Chapter that carries only the id and asks the registry for its lock.
        // It relies on this being the same lock that the server's editor requests take for this
        // chapter.
        Chapter chapter = new Chapter();
        chapter.setId(ids[1]);
        Lock lock = EditorLockRegistry.lockForChapter(chapter);
        lock.lock();
        CompletableFuture<HttpResponse<String>> internal;
        try {
            // The chapter lock stands for an indent or move still running on the same chapter.
            internal = client.sendAsync(HttpRequest.newBuilder(URI.create(TestServer.url("/r/save_image_internally/save/"
                    + DocumentJobTest.elementId(saved) + "/" + version.group(1)))).header("Chapter-Id", ids[1]).header("editor", "editor-" + ids[1])
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
            // After 1.5 seconds the request must still be pending, which shows it waits for the
            // chapter lock instead of running beside the held operation.
            Thread.sleep(1500);
            assertFalse(internal.isDone());
        } finally {
            // Unlocking in finally frees the lock even when the assertion fails, so the pending
            // request and later requests on this chapter are not left waiting.
            lock.unlock();
        }
        // Once the lock is free, the pending request completes, and its answer must succeed.
        ok(internal.get());
    }

    @Test
    void visualPageIsCreated() throws Exception {
        HttpClient client = TestServer.admin();
        // The book is created with type VISUAL, and visual pages are then created under its id and
        // saved through the visual editor.
        String book = obj(ok(TestServer.post(client, "/r/book/save",
                "{\"type\":\"VISUAL\",\"title\":\"Boards\",\"locale\":\"en\"}"))).getString("id");
        String page = obj(ok(TestServer.post(client, "/r/visual_page/create/" + book, "{\"title\":\"Board one\",\"type\":\"PAGE\"}"))).getString("id");
        ok(TestServer.post(client, "/r/visual_editor/save/" + page, "{\"content\":\"first sketch\"}"));
        // before is read after the first save and is followed by a 50 ms pause. The second save is
        // therefore later than before, and a revision lookup at before still shows the first
        // sketch.
        long before = System.currentTimeMillis();
        Thread.sleep(50);
        ok(TestServer.post(client, "/r/visual_editor/save/" + page, "{\"content\":\"second sketch\"}"));
        // current_time in place of a timestamp reads the latest revision.
        assertTrue(ok(TestServer.get(client, "/r/visual_page_revision/get/" + page + "/current_time")).contains("second sketch"));
        assertTrue(ok(TestServer.get(client, "/r/visual_page_revision/get/" + page + "/" + before)).contains("first sketch"));
        assertTrue(ok(TestServer.get(client, "/r/visual_editor/open/" + book + "/" + page)).contains("Board one"));
        ok(TestServer.post(client, "/r/visual_page/remove/" + page, "{}"));
        // Once the page is removed its revisions are no longer served; any status of 400 or above
        // passes.
        assertTrue(TestServer.get(client, "/r/visual_page_revision/get/" + page + "/current_time").statusCode() >= 400);
    }

    @Test
    void bookIsCopiedThenDeleted() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = DocumentJobTest.newChapter(client, "Original");
        // The answer of the copy request is handed to awaitWork before the book list is read, so
        // the listing is checked only after that call returns.
        awaitWork(client, ok(TestServer.post(client, "/r/book_copy/copy/" + ids[0], "{\"title\":\"Duplicate\",\"others\":[]}")));
        assertTrue(ok(TestServer.post(client, "/r/book/page", "{}")).contains("Duplicate"));
        // Removal must be posted; a plain GET leaves the book in place.
        assertTrue(TestServer.get(client, "/r/book_remove/remove/" + ids[0]).statusCode() >= 400);
        // The refused GET leaves the original book viewable.
        ok(TestServer.get(client, "/r/book/view/" + ids[0]));
        // The posted removal is awaited the same way, and viewing the book then answers 404.
        awaitWork(client, ok(TestServer.post(client, "/r/book_remove/remove/" + ids[0], "{}")));
        assertEquals(404, TestServer.get(client, "/r/book/view/" + ids[0]).statusCode());
    }

    @Test
    void wordsAreFoundInsideABook() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = DocumentJobTest.newChapter(client, "Searchable");
        ok(DocumentJobTest.editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"type\":\"NORMAL\",\"content\":\"<p>Quartz crystals glow</p>\"}"));
        // The book's find data is rebuilt after the save and before the search, so the search runs
        // over the paragraph just written.
        ok(TestServer.get(client, "/r/find/rebuild/" + ids[0]));
        // The search names the book ids to look in under documents.
        String found = ok(TestServer.post(client, "/r/find/find", "{\"query\":\"Quartz\",\"documents\":[\"" + ids[0] + "\"]}"));
        assertTrue(found.contains("Quartz"), found);
        // The same query without a documents list is refused with 400.
        assertEquals(400, TestServer.post(client, "/r/find/find", "{\"query\":\"Quartz\"}").statusCode());
    }

    @Test
    void quotedWordAndStrayPunctuationStillHighlightFoundWords() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = DocumentJobTest.newChapter(client, "Highlighted");
        ok(DocumentJobTest.editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"type\":\"NORMAL\",\"content\":\"<p>Quartz crystals glow</p>\"}"));
        ok(TestServer.get(client, "/r/find/rebuild/" + ids[0]));
        // Once the JSON is decoded, the query is the quoted word "Quartz" followed by the plain
        // word glow.
        String quoted = ok(TestServer.post(client, "/r/find/find", "{\"query\":\"\\\"Quartz\\\" glow\",\"documents\":[\"" + ids[0] + "\"]}"));
        // The pattern requires Quartz and glow, in that order, each wrapped in mark tags. The
        // optional backslash lets the closing tag match whether the JSON answer writes its slash
        // plainly or escaped.
        assertTrue(quoted.matches("(?s).*<mark>Quartz<\\\\?/mark>.*<mark>glow<\\\\?/mark>.*"), quoted);
        // A lone period after the word must not stop crystals from being marked.
        String stray = ok(TestServer.post(client, "/r/find/find", "{\"query\":\"crystals .\",\"documents\":[\"" + ids[0] + "\"]}"));
        assertTrue(stray.matches("(?s).*<mark>crystals<\\\\?/mark>.*"), stray);
    }

    @Test
    void branchIsChangedAndMergedByPullRequest() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = DocumentJobTest.newChapter(client, "Trunk");
        ok(DocumentJobTest.editorPost(client, ids[1], "/r/editor_text/save/" + ids[1], "{\"type\":\"NORMAL\",\"content\":\"<p>Old line</p>\"}"));
        JsonObject branch = obj(ok(TestServer.post(client, "/r/branch/create", "{\"chapter\":\"" + ids[1] + "\",\"name\":\"fix\"}")));
        // The branch view lists its own copy of the chapter. That copy's id, not the trunk chapter
        // id, is what gets edited below.
        String chapter = obj(ok(TestServer.get(client, "/r/branch/view/" + branch.getString("id"))))
                .getObject("data").getArray("chapters").getObject(0).getString("id");
        // The element id is read from the branch chapter's latest revision, so the save replaces
        // Old line in place instead of adding a second paragraph.
        String element = DocumentJobTest.elementId(ok(TestServer.get(client, "/r/chapter_revision/view/" + chapter + "/current_time")));
        ok(DocumentJobTest.editorPost(client, chapter, "/r/editor_text/save/" + chapter,
                "{\"id\":\"" + element + "\",\"type\":\"NORMAL\",\"content\":\"<p>Branch line</p>\"}"));
        String pr = obj(ok(TestServer.post(client, "/r/pull_request/create/" + branch.getString("id"),
                "{\"title\":\"Add line\",\"description\":\"d\"}"))).getString("id");
        // Before the merge, the diff of the pull request must already show the branch text.
        String diff = ok(TestServer.get(client, "/r/pull_request/diff/" + pr));
        assertTrue(diff.contains("Branch line"), diff);
        ok(TestServer.post(client, "/r/pull_request/merge/" + pr, "{}"));
        // After the merge, the trunk chapter ids[1] holds the branch text and no longer the old
        // line.
        String now = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time"));
        assertTrue(now.contains("Branch line") && !now.contains("Old line"), now);
        // A merged request is no longer open, so it cannot be merged twice.
        assertTrue(TestServer.post(client, "/r/pull_request/merge/" + pr, "{}").statusCode() >= 400);
    }

    @Test
    void tailwindClassesBecomeCssRules() throws Exception {
        HttpClient client = TestServer.admin();
        // The html is posted and only the raw body is kept; the status is not checked.
        String css = TestServer.post(client, "/r/tailwindcss/get_css",
                "{\"html\":\"<div class='p-4 flex'><p class='mt-2 font-bold md:w-1/2 no-such-class'>x</p></div>\"}").body();
        // Spacing classes come out as multiples of 0.25rem, so p-4 becomes calc(0.25rem * 4),
        // which is 1rem. The md: prefix on w-1/2 must produce a media rule, and the unknown class
        // must yield no rule at all.
        assertTrue(css.contains(".p-4 { padding: calc(0.25rem * 4); }") && css.contains(".flex { display: flex; }")
                && css.contains(".mt-2 { margin-top: calc(0.25rem * 2); }") && css.contains(".font-bold { font-weight: 700; }")
                && css.contains("@media") && !css.contains("no-such-class"), css);
    }

    @Test
    void staticSiteFileUploadedTwiceIsListedAndServed() throws Exception {
        HttpClient client = TestServer.admin();
        String site = obj(ok(TestServer.post(client, "/r/book/save", "{\"type\":\"STATIC\",\"title\":\"Site\",\"locale\":\"en\"}"))).getString("id");
        // The same file name is uploaded twice into the root path of the site. The second copy
        // must be kept under a new name instead of replacing the first.
        for (String text : new String[] { "<p>First</p>", "<p>Second</p>" })
            ok(client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/static/upload/" + site)))
                    .header("r-path", "/").header("r-file-name", "index.html")
                    .POST(HttpRequest.BodyPublishers.ofString(text)).build(), HttpResponse.BodyHandlers.ofString()));
        ok(TestServer.post(client, "/r/publishing_manager/save", "{\"id\":\"" + site + "\",\"type\":\"STATIC\",\"isPublic\":true,\"link\":\"our-site\"}"));
        // Listed paths begin with the site link our-site and are JSON-escaped, which is why the
        // expected text has backslashes before the slashes. The second upload is listed as index
        // (1).html.
        String files = ok(TestServer.post(client, "/r/static/get_files/" + site, "{\"path\":\"\"}"));
        assertTrue(files.contains("\\/our-site\\/index.html") && files.contains("\\/our-site\\/index (1).html"), files);
        HttpClient anonymous = TestServer.client();
        assertEquals("<p>First</p>", ok(TestServer.get(anonymous, "/our-site/index.html")));
        // The space in index (1).html is percent-encoded as %20 in the request path, and the
        // second upload's content is served under that name.
        assertEquals("<p>Second</p>", ok(TestServer.get(anonymous, "/our-site/index%20(1).html")));
    }

    @Test
    void savedFilterIsListedAndPagesItsTasks() throws Exception {
        HttpClient client = TestServer.admin();
        // Two work channels are made, each holding one task, so the filter below has one task to
        // include and one to leave out.
        String[] desks = new String[2];
        for (int i = 0; i < 2; i++) {
            desks[i] = obj(ok(TestServer.post(client, "/r/channel/save", "{\"name\":\"Desk " + i + "\",\"locale\":\"en\",\"type\":\"WORK\"}"))).getString("id");
            ok(TestServer.post(client, "/r/task/save", "{\"type\":\"TASK\",\"channel\":\"" + desks[i] + "\",\"title\":\"Task on desk " + i + "\"}"));
        }
        // The filter is saved first and then narrowed by a CHANNEL condition on the first desk.
        String filter = obj(ok(TestServer.post(client, "/r/filter/save", "{\"name\":\"First desk\",\"dashboard\":true,\"color\":\"red\"}"))).getString("id");
        ok(TestServer.post(client, "/r/filter/add_condition/" + filter, "{\"type\":\"CHANNEL\",\"id\":\"" + desks[0] + "\"}"));
        // The listing must carry the name and color fields side by side, in that order.
        assertTrue(ok(TestServer.get(client, "/r/filter/list")).contains("\"name\":\"First desk\",\"color\":\"red\""));
        // The task page takes the filter id as the query type, and page 1 must show only the first
        // desk's task.
        String page = ok(TestServer.post(client, "/r/task/page", "{\"page\":1,\"query\":{\"type\":\"" + filter + "\"}}"));
        assertTrue(page.contains("Task on desk 0") && !page.contains("Task on desk 1"), page);
    }
}
