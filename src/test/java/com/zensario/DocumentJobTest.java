package com.zensario;

import static com.zensario.TestServer.awaitWork;
import static com.zensario.TestServer.brief;
import static com.zensario.TestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonParser;

/** The writing side: books, chapters, editor, revisions, publishing. */
@Order(4)
class DocumentJobTest {

    /**
     * Every book made here asks for a toc chapter type and the en locale, and callers need only
     * the id it returns.
     */
    static String newBook(HttpClient client, String title) throws Exception {
        String body = ok(TestServer.post(client, "/r/book/save",
                "{\"type\":\"BOOK\",\"title\":\"" + title + "\",\"locale\":\"en\",\"chapterTypes\":[\"toc\"]}"));
        return new JsonParser(body).parseObject().getString("id");
    }

    @Test
    void bookIsCreatedEditedAndViewed() throws Exception {
        HttpClient client = TestServer.admin();
        String id = newBook(client, "Draft");
        // The second save carries the id, so it changes the existing book instead of making
        // another. Both the edit form and the view must then show the new title.
        ok(TestServer.post(client, "/r/book/save",
                "{\"id\":\"" + id + "\",\"type\":\"BOOK\",\"title\":\"Final\",\"subtitle\":\"Sub\",\"locale\":\"en\"}"));
        String form = ok(TestServer.get(client, "/r/book/update/" + id));
        assertTrue(form.contains("Final") && form.contains("BookForm"), form);
        String view = ok(TestServer.get(client, "/r/book/view/" + id));
        assertTrue(view.contains("Final"), view);
    }

    @Test
    void chaptersAreAddedAndSorted() throws Exception {
        HttpClient client = TestServer.admin();
        String id = newBook(client, "Chapters");
        ok(TestServer.post(client, "/r/chapter/save/" + id, "{\"title\":\"One\",\"type\":\"CHAPTER\",\"hideTocLevel\":\"NONE\"}"));
        // create_chapters takes an array and appends its chapters after the one saved singly,
        // giving the order One, Two, Three.
        ok(TestServer.post(client, "/r/create_chapters/save/" + id,
                "[{\"title\":\"Two\",\"type\":\"CHAPTER\"},{\"title\":\"Three\",\"type\":\"APPENDIX\"}]"));
        String tree = ok(TestServer.get(client, "/r/book/get_chapters/" + id));
        // Order is judged by where each title first appears in the raw tree text.
        assertTrue(tree.indexOf("One") < tree.indexOf("Two") && tree.indexOf("Two") < tree.indexOf("Three"), tree);
        JsonArray nodes = new JsonParser(tree).parseArray();
        // The node ids are listed in reverse, index 2 then 1 then 0, and posted as a plain JSON
        // array. The tree must then read Three, Two, One.
        String order = "[\"" + nodes.getObject(2).getString("id") + "\",\"" + nodes.getObject(1).getString("id")
                + "\",\"" + nodes.getObject(0).getString("id") + "\"]";
        ok(TestServer.post(client, "/r/book/sort/" + id, order));
        tree = ok(TestServer.get(client, "/r/book/get_chapters/" + id));
        assertTrue(tree.indexOf("Three") < tree.indexOf("Two") && tree.indexOf("Two") < tree.indexOf("One"), tree);
    }

    @Test
    void configurationIsCopiedOnlyToSelectedBooks() throws Exception {
        HttpClient client = TestServer.admin();
        String from = newBook(client, "Config source");
        String picked = newBook(client, "Config picked");
        String skipped = newBook(client, "Config skipped");
        // The edition parameter is set on the source book only.
        ok(TestServer.post(client, "/r/book/set_parameters/" + from, "[{\"key\":\"edition\",\"value\":\"second\"}]"));
        ok(TestServer.post(client, "/r/book_configuration/save/" + from,
                "{\"type\":[\"PARAMETERS\"],\"book_" + picked + "\":true,\"book_" + skipped + "\":false}"));
        assertTrue(ok(TestServer.get(client, "/r/book/get_parameters/" + picked)).contains("second"));
        String left = ok(TestServer.get(client, "/r/book/get_parameters/" + skipped));
        assertTrue(!left.contains("second"), left);
    }

    /** A new book with one chapter; returns {bookId, chapterId}. */
    static String[] newChapter(HttpClient client, String title) throws Exception {
        String id = newBook(client, title);
        ok(TestServer.post(client, "/r/create_chapters/save/" + id, "[{\"title\":\"" + title + "\",\"type\":\"CHAPTER\"}]"));
        String tree = ok(TestServer.get(client, "/r/book/get_chapters/" + id));
        // The chapter id is taken from the first node of the book's chapter tree, read right after
        // the single chapter was added.
        return new String[] { id, new JsonParser(tree).parseArray().getObject(0).getString("id") };
    }

    /** A book with one chapter holding the given html; returns {bookId, chapterId, elementId}. */
    static String[] chapterWith(HttpClient client, String title, String html) throws Exception {
        String[] ids = newChapter(client, title);
        String saved = ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"type\":\"NORMAL\",\"content\":\"" + html.replace("\"", "\\\"") + "\"}"));
        return new String[] { ids[0], ids[1], elementId(saved) };
    }

    /** The id of the first element in an editor answer. */
    static String elementId(String html) {
        // The html sits inside a JSON string, so the marker is id= followed by a backslash and a
        // quote: five characters, which the +5 steps past. The id ends at the next backslash-quote
        // pair, so for id=\"e7\"> this returns e7.
        int at = html.indexOf("id=\\\"") + 5;
        return html.substring(at, html.indexOf("\\\"", at));
    }

    /** A GET (json null) or POST from the editor, which names the open chapter in a header. */
    static HttpResponse<String> editorPost(HttpClient client, String chapterId, String path, String json) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(TestServer.url(path))).header("Chapter-Id", chapterId)
                .header("editor", "editor-" + chapterId);
        // A null json sends a GET with no Content-Type. Any other value, even {}, is posted as
        // application/json.
        return client.send(json == null ? req.GET().build() : req.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void chapterIsEditedAndRevisionsListed() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Editing");
        // The chapter is opened in the editor before the first save.
        ok(TestServer.get(client, "/r/editor/edit/" + ids[1]));
        String saved = ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"type\":\"NORMAL\",\"content\":\"<p>Hello editor</p>\"}"));
        assertTrue(saved.contains("Hello editor"), saved);
        // The element id lets the next save replace this paragraph instead of adding one.
        String elementId = elementId(saved);
        // The pauses on both sides of before put the first save earlier and the change later than
        // that timestamp. Revisions read at before therefore show Hello editor only.
        Thread.sleep(50);
        long before = System.currentTimeMillis();
        Thread.sleep(50);
        ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"id\":\"" + elementId + "\",\"type\":\"NORMAL\",\"content\":\"<p>Changed text</p>\"}"));
        assertTrue(ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time")).contains("Changed text"));
        // Comparing before with current_time must count one changed element, and the deleted text
        // must be listed ahead of the added text.
        String diff = ok(TestServer.get(client, "/r/chapter_revision/diff/" + ids[1] + "/" + before + "/current_time"));
        assertTrue(diff.contains("\"changedCount\":1"), diff);
        assertTrue(diff.contains("'deleted'") && diff.indexOf("'deleted'") < diff.indexOf("'added'"), diff);
        String old = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/" + before));
        assertTrue(old.contains("Hello editor") && !old.contains("Changed"), old);
        // Restoring to before makes the old text current again, as the next view checks.
        ok(TestServer.get(client, "/r/chapter_revision/restore/" + ids[1] + "/" + before));
        String now = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time"));
        assertTrue(now.contains("Hello editor") && !now.contains("Changed"), now);
        // previous_id places the new paragraph after the existing one. The undo that follows takes
        // back only this insertion and leaves Hello editor.
        ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1], "{\"previous_id\":\"" + elementId + "\",\"type\":\"NORMAL\",\"content\":\"<p>Scratch</p>\"}"));
        assertTrue(ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time")).contains("Scratch"));
        ok(editorPost(client, ids[1], "/r/editor_undo/undo/" + ids[1], "{}"));
        now = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time"));
        assertTrue(now.contains("Hello editor") && !now.contains("Scratch"), now);
    }

    @Test
    void phraseIsReplacedByTwoLines() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = chapterWith(client, "Replacing", "<p>An old line here</p>");
        ok(editorPost(client, ids[1], "/r/editor_find/replace_all/" + ids[1],
                "{\"text\":\"old line\",\"replaceWith\":\"new\\nrow\"}"));
        String now = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time"));
        assertTrue(now.contains("new") && now.contains("row") && !now.contains("old line"), now);
    }

    @Test
    void captionReplacedInAllIsUndone() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Captions");
        ok(editorPost(client, ids[1], "/r/editor_image/save/" + ids[1],
                "{\"type\":\"IMAGE\",\"mode\":\"url\",\"content\":\"/dot.png\",\"caption\":\"A dark field\"}"));
        ok(editorPost(client, ids[1], "/r/editor_find/replace_all/" + ids[1], "{\"text\":\"dark\",\"replaceWith\":\"bright\"}"));
        String now = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time"));
        assertTrue(now.contains("bright field"), now);
        // A single undo reverses the whole replace_all and brings back dark field.
        ok(editorPost(client, ids[1], "/r/editor_undo/undo/" + ids[1], "{}"));
        now = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time"));
        assertTrue(now.contains("dark field") && !now.contains("bright"), now);
    }

    @Test
    void tableWithABlankFirstRowIsSaved() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Tables");
        String saved = ok(editorPost(client, ids[1], "/r/editor_table/save/" + ids[1],
                "{\"content\":\"<table><tbody><tr>\\n</tr><tr><td>Only cell</td></tr></tbody></table>\"}"));
        assertTrue(saved.contains("Only cell"), saved);
    }

    @Test
    void markdownFileBecomesAChapter() throws Exception {
        HttpClient client = TestServer.admin();
        String id = newBook(client, "Markdown");
        // The markdown is posted raw, with its file name in the r-file-name header. The answer
        // lists the chapters, and the top heading Field Notes must be among them.
        HttpResponse<String> res = client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/create_chapter_from_markdown/upload/" + id)))
                .header("r-file-name", "notes.md").POST(HttpRequest.BodyPublishers.ofString("# Field Notes\n\nSome *first* words.\n\n## Detail\n\nMore.\n")).build(),
                HttpResponse.BodyHandlers.ofString());
        String list = ok(res);
        assertTrue(list.contains("Field Notes"), list);
    }

    @Test
    void publishedBookIsReadAnonymously() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Public");
        ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1], "{\"type\":\"NORMAL\",\"content\":\"<p>Open words</p>\"}"));
        HttpClient anonymous = TestServer.client();
        // Before publishing, the anonymous chapter list must not name the chapter. Only the body
        // is checked, whatever the status.
        String hidden = TestServer.get(anonymous, "/r/viewer/chapters/" + ids[0]).body();
        assertTrue(!hidden.contains(ids[1]), hidden);
        // Publishing as ALWAYS_PRESENT with the default link opens the book, after which the same
        // anonymous request lists the chapter.
        ok(TestServer.post(client, "/r/publishing/update/" + ids[0], "{\"isPublic\":true,\"type\":\"ALWAYS_PRESENT\",\"linkType\":\"default\"}"));
        String chapters = ok(TestServer.get(anonymous, "/r/viewer/chapters/" + ids[0]));
        assertTrue(chapters.contains(ids[1]), chapters);
        // Chapter content is fetched by book id and chapter id with an X-Requested-With header,
        // and it must hold the saved paragraph.
        String content = ok(anonymous.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/viewer/content/" + ids[0] + "/" + ids[1])))
                .header("X-Requested-With", "XMLHttpRequest").GET().build(), HttpResponse.BodyHandlers.ofString()));
        assertTrue(content.contains("Open words"), content);
    }

    @Test
    void outlineIsBuiltIntoABook() throws Exception {
        HttpClient client = TestServer.admin();
        String outline = ok(TestServer.post(client, "/r/outline/save", "{\"name\":\"Plan\",\"locale\":\"en\"}"));
        String outlineId = new JsonParser(outline).parseObject().getString("id");
        // The item's parent is the outline itself. Building the outline then makes a new book
        // whose chapter tree shows the item title.
        ok(TestServer.post(client, "/r/outline/add_item/" + outlineId, "{\"title\":\"Opening\",\"parentId\":\"" + outlineId + "\"}"));
        String built = ok(TestServer.post(client, "/r/outline/build/" + outlineId, "{\"title\":\"Planned Book\"}"));
        String bookId = new JsonParser(built).parseObject().getString("id");
        String tree = ok(TestServer.get(client, "/r/book/get_chapters/" + bookId));
        assertTrue(tree.contains("Opening"), tree);
    }

    @Test
    void glossaryTermIsListed() throws Exception {
        HttpClient client = TestServer.admin();
        // A glossary is saved and listed. A term entry in the en locale is then created and must
        // be found through the en term list.
        ok(TestServer.post(client, "/r/glossary/save", "{\"name\":\"Words\",\"description\":\"d\"}"));
        String page = ok(TestServer.get(client, "/r/glossary/load"));
        assertTrue(page.contains("Words"), page);
        ok(TestServer.post(client, "/r/term_entry/create", "{\"name\":\"Kernel\",\"description\":\"core\",\"locale\":\"en\"}"));
        String terms = ok(TestServer.get(client, "/r/glossary/get_all_terms/en"));
        assertTrue(terms.contains("Kernel"), terms);
    }

    @Test
    void commentIsPostedOnAChapter() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Commented");
        // The comment's subject is the chapter id, with category CHAPTER, and the reply is
        // attached by the comment id.
        String made = ok(TestServer.post(client, "/r/comment/create",
                "{\"category\":\"CHAPTER\",\"subject\":\"" + ids[1] + "\",\"content\":\"Nice chapter\",\"type\":\"BOOK\"}"));
        String comment = new JsonParser(made).parseObject().getString("id");
        ok(TestServer.post(client, "/r/comment/reply/" + comment, "{\"content\":\"Thanks\"}"));
        // A comment with replies is only marked removed, so the thread stays readable.
        assertTrue(ok(TestServer.post(client, "/r/comment/remove/" + comment, "{}")).contains("REMOVED"));
        String tree = ok(TestServer.get(client, "/r/comment/load/" + ids[1]));
        // The loaded thread must keep the reply while the removed comment's own text is gone.
        assertTrue(tree.contains("Thanks") && !tree.contains("Nice chapter"), tree);
    }

    @Test
    void todoIsOpenedAndClosed() throws Exception {
        HttpClient client = TestServer.admin();
        String id = newBook(client, "Tasks");
        String todo = ok(TestServer.post(client, "/r/todo/create/" + id, "{\"description\":\"Check figures\"}"));
        String todoId = new JsonParser(todo).parseObject().getString("id");
        ok(TestServer.post(client, "/r/todo/close/" + todoId, "{}"));
        String got = ok(TestServer.get(client, "/r/document_progress/load/" + id));
        assertTrue(got.contains("Check figures") && got.contains("CLOSED"), got);
    }

    @Test
    void reviewRequestKeepsItsHistoryWhenReviewersAreCleared() throws Exception {
        HttpClient client = TestServer.admin();
        String id = newBook(client, "Reviewed");
        String made = ok(TestServer.post(client, "/r/review_request/create/" + id,
                "{\"description\":\"Please read\",\"users\":[\"" + TestServer.ADMIN_ID + "\"]}"));
        String request = new JsonParser(made).parseObject().getString("id");
        ok(TestServer.post(client, "/r/review_request/update/" + request, "{\"description\":\"Please read again\",\"users\":[]}"));
        String history = ok(TestServer.get(client, "/r/document_progress/get_todo_revisions/" + request));
        assertTrue(history.contains("CREATED") && history.contains("UPDATED"), history);
    }

    @Test
    void writesAreRefusedOutsideTheirRules() throws Exception {
        HttpClient client = TestServer.admin();
        String[] a = newChapter(client, "Mine");
        String[] b = newChapter(client, "Other");
        // The anonymous save passes if it is refused by status or if its answer carries no id, so
        // either form of refusal counts.
        HttpResponse<String> anonymous = TestServer.post(TestServer.client(), "/r/book/save", "{\"type\":\"BOOK\",\"title\":\"Nobody\"}");
        assertTrue(anonymous.statusCode() != 200 || !anonymous.body().contains("\"id\""), anonymous.body());
        // A chapter of another book cannot be saved through this book.
        assertEquals(401, TestServer.post(client, "/r/chapter/save/" + a[0],
                "{\"id\":\"" + b[1] + "\",\"title\":\"Stolen\",\"type\":\"CHAPTER\"}").statusCode());
        // The editor inserts only between neighbouring elements.
        HttpResponse<String> unlinked = editorPost(client, a[1], "/r/editor_text/save/" + a[1],
                "{\"previous_id\":\"nowhere\",\"type\":\"NORMAL\",\"content\":\"<p>x</p>\"}");
        // previous_id names no element in the chapter, so the save must fail with ELEMENT_UNLINKED
        // in the body. The failure message uses the brief form of the body.
        assertTrue(unlinked.statusCode() != 200 && unlinked.body().contains("ELEMENT_UNLINKED"), brief(unlinked.body()));
    }

    @Test
    void anotherWritersDocumentStaysOutOfReach() throws Exception {
        HttpClient admin = TestServer.admin();
        String[] ids = chapterWith(admin, "b24 Private", "<p>b24 secret words</p>");
        // The writer's id comes from the createUser answer and is later named as the approver.
        String writerId = new JsonParser(ok(PlatformJobTest.createUser(admin, "b24writer"))).parseObject().getString("id");
        HttpClient writer = TestServer.signIn("b24writer", "Pass-word-12");
        // The writer is refused both the revisions and the breadcrumb of the chapter, while the
        // admin's breadcrumb answer names the book title.
        assertEquals(401, TestServer.get(writer, "/r/chapter_revision/view/" + ids[1] + "/current_time").statusCode());
        assertEquals(401, TestServer.get(writer, "/r/breadcrumb/get/" + ids[1]).statusCode());
        assertTrue(ok(TestServer.get(admin, "/r/breadcrumb/get/" + ids[1])).contains("b24 Private"));
        String review = new JsonParser(ok(TestServer.post(admin, "/r/review_request/create/" + ids[0],
                "{\"description\":\"b24 review\",\"users\":[]}"))).parseObject().getString("id");
        String approver = "{\"approver\":\"" + writerId + "\"}";
        // On the admin's review the writer can neither request approval, list the approvers nor
        // read the history, even when naming itself as the approver.
        assertEquals(401, TestServer.post(writer, "/r/document_progress/request_approval/" + review, approver).statusCode());
        assertEquals(401, TestServer.get(writer, "/r/document_progress/get_authorized_approvers/" + review).statusCode());
        assertEquals(401, TestServer.get(writer, "/r/document_progress/get_todo_revisions/" + review).statusCode());
        ok(TestServer.post(admin, "/r/document_progress/request_approval/" + review, approver));
        // A feedback report on the chapter must create a change request task, which the progress
        // view lists first among the book's tasks.
        ok(TestServer.post(admin, "/r/feedback/send_report/" + ids[1], "{\"element\":\"p1\",\"comment\":\"b24 typo\"}"));
        JsonArray tasks = new JsonParser(ok(TestServer.get(admin, "/r/document_progress/load/" + ids[0]))).parseObject()
                .getObject("data").getArray("tasks");
        assertEquals("CHANGE_REQUEST", tasks.getObject(0).getString("type"));
        String change = tasks.getObject(0).getString("id");
        // Replies to that change request are closed to the writer, both for reading and for
        // sending. The admin's reply is stored and the refused one is not.
        assertEquals(401, TestServer.get(writer, "/r/reply_to_change_request/get/" + change).statusCode());
        assertEquals(401, TestServer.post(writer, "/r/reply_to_change_request/send/" + change, "{\"content\":\"b24 spam\"}").statusCode());
        ok(TestServer.post(admin, "/r/reply_to_change_request/send/" + change, "{\"content\":\"b24 fixed\"}"));
        String replies = ok(TestServer.get(admin, "/r/reply_to_change_request/get/" + change));
        assertTrue(replies.contains("b24 fixed") && !replies.contains("b24 spam"), replies);
    }

    @Test
    void removedElementIsRestored() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Removal");
        String ch = ids[1];
        String element = elementId(ok(editorPost(client, ch, "/r/editor_text/save/" + ch, "{\"type\":\"NORMAL\",\"content\":\"<p>Keep me</p>\"}")));
        String history = ok(TestServer.get(client, "/r/element_revision/load/" + element));
        // Removal goes through the editor route with a list of element ids, and the chapter view
        // must then lack the paragraph.
        ok(editorPost(client, ch, "/r/editor/remove", "{\"elements\":[{\"id\":\"" + element + "\"}]}"));
        assertTrue(!ok(TestServer.get(client, "/r/chapter_revision/view/" + ch + "/current_time")).contains("Keep me"));
        // The element's revision history must still be readable after removal.
        String gone = ok(TestServer.get(client, "/r/element_revision/load/" + element));
        assertTrue(gone.contains("delete_revision"), gone); // found through its revision rows
        // A null body makes editorPost send a GET. The first entry in the list of removed elements
        // gives the key that restore_removed_element takes.
        String removed = ok(editorPost(client, ch, "/r/editor_revision/get_detail_list_of_removed_element/" + ch + "/0/current_time", null));
        String key = new JsonParser(removed).parseArray().getObject(0).getString("id");
        String back = ok(editorPost(client, ch, "/r/editor_revision/restore_removed_element", "{\"id\":\"" + key + "\"}"));
        String now = ok(TestServer.get(client, "/r/chapter_revision/view/" + ch + "/current_time"));
        // The restored paragraph must come back under its original element id, not under a new
        // one.
        assertTrue(now.contains("Keep me") && now.contains(element), now);
    }

    @Test
    void taggedVersionIsPublishedAndRead() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Tagged");
        String element = elementId(ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1], "{\"type\":\"NORMAL\",\"content\":\"<p>Frozen words</p>\"}")));
        // Saving the tag is awaited, and the book view must then list the tag with the name v1.
        // The tag's id takes the place of the book id in the viewer routes below.
        awaitWork(client, ok(TestServer.post(client, "/r/tag/save/" + ids[0], "{\"name\":\"v1\",\"edition\":\"1\",\"link\":\"tagged-v1\"}")));
        String view = ok(TestServer.get(client, "/r/book/view/" + ids[0]));
        JsonArray tags = new JsonParser(view).parseObject().getObject("data").getObject("book").getArray("tags");
        assertEquals("v1", tags.getObject(0).getString("name"), view);
        String tag = tags.getObject(0).getString("id");
        // Later edits stay out of the frozen version, which readers see once it is published.
        ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1], "{\"id\":\"" + element + "\",\"type\":\"NORMAL\",\"content\":\"<p>Later words</p>\"}"));
        // TIME_TAG publishing points readers at the tag's content rather than at the live chapter.
        ok(TestServer.post(client, "/r/publishing/update/" + ids[0], "{\"isPublic\":true,\"type\":\"TIME_TAG\",\"tag\":\"" + tag + "\",\"linkType\":\"default\"}"));
        HttpClient anonymous = TestServer.client();
        // The chapter id is read from the tag's own chapter list, not reused from ids[1].
        String chapters = ok(TestServer.get(anonymous, "/r/viewer/chapters/" + tag));
        String chapter = new JsonParser(chapters).parseArray().getObject(0).getString("id");
        String content = ok(anonymous.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/viewer/content/" + tag + "/" + chapter)))
                .header("X-Requested-With", "XMLHttpRequest").GET().build(), HttpResponse.BodyHandlers.ofString()));
        // Readers must see the text as it was when the tag was saved, not the later edit.
        assertTrue(content.contains("Frozen words") && !content.contains("Later words"), content);
    }

    @Test
    void revisionsWithHeadingAndCaptionAreViewedAndCompared() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Pumps");
        String heading = elementId(ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"type\":\"HEADING1\",\"content\":\"Priming the pump\"}")));
        // The image is inserted after the heading through previous_id, and afterwards only the
        // heading is changed.
        ok(editorPost(client, ids[1], "/r/editor_image/save/" + ids[1], "{\"previous_id\":\"" + heading
                + "\",\"type\":\"IMAGE\",\"mode\":\"url\",\"content\":\"http://127.0.0.1/pump.png\",\"caption\":\"Pump diagram\"}"));
        Thread.sleep(50);
        // As in the earlier revision test, the pauses keep the image save before this timestamp
        // and the heading change after it.
        long before = System.currentTimeMillis();
        Thread.sleep(50);
        ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"id\":\"" + heading + "\",\"type\":\"HEADING1\",\"content\":\"Priming the valve\"}"));
        String now = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/current_time"));
        assertTrue(now.contains("Priming the valve") && now.contains("Pump diagram"), now);
        String old = ok(TestServer.get(client, "/r/chapter_revision/view/" + ids[1] + "/" + before));
        assertTrue(old.contains("Priming the pump") && old.contains("Pump diagram"), old);
        String diff = ok(TestServer.get(client, "/r/chapter_revision/diff/" + ids[1] + "/" + before + "/current_time"));
        // Only the heading changed, so the count is 1, yet the unchanged caption must still appear
        // in the diff answer.
        assertTrue(diff.contains("\"changedCount\":1") && diff.contains("Pump diagram"), diff);
    }

    @Test
    void imageUnderAHeadingStaysInTheNavigatorWhenASubheadingFollows() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "Gauges");
        String heading = elementId(ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"type\":\"HEADING1\",\"content\":\"Reading gauges\"}")));
        String image = elementId(ok(editorPost(client, ids[1], "/r/editor_image/save/" + ids[1], "{\"previous_id\":\"" + heading
                + "\",\"type\":\"IMAGE\",\"mode\":\"url\",\"content\":\"http://127.0.0.1/gauge.png\",\"caption\":\"Gauge face\"}")));
        // The subheading is inserted after the image, giving the order heading, image, subheading.
        ok(editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"previous_id\":\"" + image + "\",\"type\":\"HEADING2\",\"content\":\"Needle drift\"}"));
        String nav = ok(TestServer.get(client, "/r/navigator/get/" + ids[0]));
        // The text from the first heading onward must hold both the caption and the subheading, so
        // the image still sits under its heading in the navigator.
        String headings = nav.substring(nav.indexOf("Reading gauges"));
        assertTrue(headings.contains("Gauge face") && headings.contains("Needle drift"), nav);
    }

    @Test
    void referencedChapterKeepsItsRevisionsOnceItsSourceBookIsRemoved() throws Exception {
        HttpClient client = TestServer.admin();
        String[] source = newChapter(client, "Borrowed");
        String book = newBook(client, "Borrower");
        // The chapter is imported by reference into a second book and ends up as the last node of
        // that book's tree.
        ok(TestServer.post(client, "/r/import_chapter/save/" + book, "{\"type\":\"by_reference\",\"chapter\":[\"" + source[1] + "\"]}"));
        JsonArray chapters = new JsonParser(ok(TestServer.get(client, "/r/book/get_chapters/" + book))).parseArray();
        String reference = chapters.getObject(chapters.size() - 1).getString("id");
        // Removing the source book is awaited, and the revisions of the referencing chapter must
        // still load.
        awaitWork(client, ok(TestServer.post(client, "/r/book_remove/remove/" + source[0], "{}")));
        ok(TestServer.get(client, "/r/chapter_revision/load/" + reference));
    }

    @Test
    void bookAndProjectSettingsReadBack() throws Exception {
        HttpClient client = TestServer.admin();
        String id = newBook(client, "Settings");
        // Settings saved with the book must read back from the edit form, including en_GB as the
        // locale.
        ok(TestServer.post(client, "/r/book/save", "{\"id\":\"" + id + "\",\"type\":\"BOOK\",\"title\":\"Settings\",\"subtitle\":\"Second\","
                + "\"locale\":\"en_GB\",\"disablePdfDownload\":true,\"themeColor\":\"#112233\",\"icon\":\"rocket\"}"));
        String form = ok(TestServer.get(client, "/r/book/update/" + id));
        assertTrue(form.contains("\"disablePdfDownload\":true") && form.contains("#112233") && form.contains("\"icon\":\"rocket\"")
                && form.contains("\"locale\":\"en_GB\""), form);
        // A project saved with themeColor must be listed with that value under the key color.
        ok(TestServer.post(client, "/r/project/save", "{\"name\":\"Opened folder\",\"themeColor\":\"#445566\",\"opened\":true}"));
        assertTrue(ok(TestServer.get(client, "/r/project/get_all")).contains("\"name\":\"Opened folder\",\"color\":\"#445566\""));
    }

    @Test
    void includedParagraphGetsTheBookParametersOnce() throws Exception {
        HttpClient client = TestServer.admin();
        // The Java literal puts two backslashes before the first placeholder, and JSON decoding
        // turns them into one. The chapter therefore stores one escaped placeholder and one plain
        // one.
        String[] ids = chapterWith(client, "xb Source", "<p>Type \\\\${xbcolour} to print ${xbcolour}</p>");
        ok(TestServer.post(client, "/r/book/set_parameters/" + ids[0], "[{\"key\":\"xbcolour\",\"value\":\"teal\"}]"));
        ok(TestServer.post(client, "/r/create_chapters/save/" + ids[0], "[{\"title\":\"xb Including\",\"type\":\"CHAPTER\"}]"));
        JsonArray tree = new JsonParser(ok(TestServer.get(client, "/r/book/get_chapters/" + ids[0]))).parseArray();
        // The new chapter is the last node of the tree. The include object saved there pulls in
        // the source paragraph by its element id, ids[2].
        String including = tree.getObject(tree.size() - 1).getString("id");
        ok(editorPost(client, including, "/r/editor_object/save/" + including,
                "{\"objectType\":\"include\",\"elementToInclude\":\"" + ids[2] + "\",\"headingAdjustment\":\"\",\"description\":\"\"}"));
        // Both the source chapter and the including chapter are read through the viewer. In each,
        // the plain placeholder must become teal exactly once.
        for (String chapter : new String[] { ids[1], including }) {
            String content = ok(client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/viewer/content/" + ids[0] + "/" + chapter)))
                    .header("X-Requested-With", "XMLHttpRequest").GET().build(), HttpResponse.BodyHandlers.ofString()));
            // The escaped parameter stays written out, in the chapter and where it is included.
            assertTrue(content.contains("Type ${xbcolour} to print teal"), content);
        }
    }

    @Test
    void singleDesignPageColoursReachWordAsHexDigits() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = newChapter(client, "xb Poster");
        // A single design page object is saved, and its element id is used to post one text item
        // whose style gives colours in the CSS forms red and #fff.
        String page = elementId(ok(editorPost(client, ids[1], "/r/editor_object/save/" + ids[1],
                "{\"objectType\":\"single_design_page\",\"description\":\"xb poster\"}")));
        ok(editorPost(client, ids[1], "/r/single_page_design/update/" + page, "{\"items\":[{\"type\":\"text\",\"page\":\"single_design_page\","
                + "\"content\":\"xb Sale\",\"style\":{\"top\":\"10pt\",\"left\":\"10pt\",\"width\":\"100pt\",\"color\":\"red\",\"backgroundColor\":\"#fff\"}}]}"));
        // The build settings answer is cut at pdfThemes, and the first id after that point is
        // taken as the Word theme.
        String build = ok(TestServer.get(client, "/r/document_build_controller/get/" + ids[0]));
        String theme = ExportJobTest.field(build.substring(build.indexOf("pdfThemes")), "id");
        // The Word build is awaited before the download, and the docx bytes are unpacked so that
        // word/document.xml can be searched.
        awaitWork(client, ok(TestServer.post(client, "/r/word/build/" + ids[0], "{\"wordTheme\":\"" + theme + "\"}")));
        HttpResponse<byte[]> docx = client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/word/download/" + ids[0]))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        String document = ExportJobTest.entries(docx.body()).getOrDefault("word/document.xml", "");
        assertTrue(document.contains("xb Sale") && document.contains("a:srgbClr") && document.contains("w:color"), document);
        // Word takes a colour only as six hex digits.
        Matcher colour = Pattern.compile("(?:a:srgbClr val|w:color w:val)=\"([^\"]*)\"").matcher(document);
        // The loop checks every captured value, so FFFFFF passes while the CSS forms red or fff
        // would fail.
        while (colour.find()) {
            assertTrue(colour.group(1).matches("[0-9A-Fa-f]{6}"), colour.group());
        }
    }

    @Test
    void hyphenationPatternForACountryIsListed() throws Exception {
        HttpClient client = TestServer.admin();
        // The pattern file is posted raw for the en_GB locale, with a TeX patterns block as its
        // body and the file name in a header.
        String up = ok(client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/hyphenation_pattern/upload/en_GB")))
                .header("r-file-name", "hyph-en-gb.tex").POST(HttpRequest.BodyPublishers.ofString("\\patterns{\n.ab1c\n}\n")).build(),
                HttpResponse.BodyHandlers.ofString()));
        String id = new JsonParser(up).parseObject().getString("id");
        // Exceptions are added through the id of the uploaded pattern. The listing must then show
        // both the locale and the exception.
        ok(TestServer.post(client, "/r/hyphenation_pattern/update/" + id, "{\"exceptions\":\"ta-ble\"}"));
        String list = ok(TestServer.get(client, "/r/hyphenation_pattern/load"));
        assertTrue(list.contains("\"locale\":\"en_GB\"") && list.contains("ta-ble"), list);
    }
}
