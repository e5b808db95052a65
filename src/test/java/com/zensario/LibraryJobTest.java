/*
 * Integration tests drive a running server over HTTP through TestServer clients: an admin client
 * for most calls, an anonymous client, or a signed-in plain user. Each test chains requests, so
 * the id returned by one save feeds the paths and bodies of the next. They cover milestones on the
 * schedule timeline, mandal-art grids, projects holding documents, markdown rendering of chapters,
 * translation memory, crawling a local site into a book, library menus, search and export, index
 * ranges, and refusals for callers without rights. Books and chapters come from DocumentJobTest
 * helpers, and long-running jobs are polled to their final state with awaitWork.
 */
package com.zensario;

import static com.zensario.TestServer.awaitWork;
import static com.zensario.TestServer.brief;
import static com.zensario.TestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonParser;

/** Library, markdown sites and viewer, translation, mandal-art, milestones and projects. */
@Order(10)
class LibraryJobTest {

    /**
     * Parses the response text as a JSON object and returns its "id" string; every save call in
     * this class relies on the server echoing the stored entity with its id.
     */
    private static String id(HttpResponse<String> res) {
        return new JsonParser(ok(res)).parseObject().getString("id");
    }

    @Test
    void milestoneIsSavedListedAndRemoved() throws Exception {
        HttpClient client = TestServer.admin();
        String id = id(TestServer.post(client, "/r/milestone/save",
                "{\"name\":\"Beta\",\"description\":\"first cut\",\"type\":\"DATE\",\"dueDate\":\"2027-01-15\"}"));
        // Membership is checked by plain substring search on the response text, here and in most
        // assertions below.
        assertTrue(ok(TestServer.get(client, "/r/milestone/list")).contains("Beta"));
        // A task must belong to a channel, so a channel is made first to attach the
        // milestone-linked task to.
        String channel = id(TestServer.post(client, "/r/channel/save", "{\"name\":\"Release desk\",\"type\":\"WORK\",\"locale\":\"en\"}"));
        // The task links to the milestone through an array of milestone ids under "milestone".
        ok(TestServer.post(client, "/r/task/save", "{\"type\":\"TASK\",\"channel\":\"" + channel
                + "\",\"title\":\"Ship beta\",\"description\":\"<p>go</p>\",\"milestone\":[\"" + id + "\"]}"));
        String timeline = ok(TestServer.get(client, "/r/schedule_timeline/load"));
        // The timeline must show the due date, the milestone name and the linked task's title
        // together; the full timeline is the failure message.
        assertTrue(timeline.contains("2027-01-15") && timeline.contains("Beta") && timeline.contains("Ship beta"), timeline);
        ok(TestServer.post(client, "/r/milestone/remove/" + id, "{}"));
        // After removal the milestone's name must be gone from the list.
        assertTrue(!ok(TestServer.get(client, "/r/milestone/list")).contains("Beta"));
    }

    @Test
    void mandalartGridGrowsUnderItsMainGoal() throws Exception {
        HttpClient client = TestServer.admin();
        String book = id(TestServer.post(client, "/r/mandalart/save", "{\"title\":\"Year Plan\",\"locale\":\"en\"}"));
        // Fetching the grid of a freshly saved book already yields an object with an id, used as
        // the main goal, so a new grid starts with its root goal.
        String main = id(TestServer.get(client, "/r/mandala/get/" + book));
        // A category goes under the main goal and an action under that category, giving two levels
        // below the root.
        String cat = id(TestServer.post(client, "/r/mandala/create/" + book, "{\"parentId\":\"" + main + "\",\"sort\":1,\"name\":\"Health\"}"));
        id(TestServer.post(client, "/r/mandala/create/" + book, "{\"parentId\":\"" + cat + "\",\"sort\":1,\"name\":\"Run daily\"}"));
        String grid = ok(TestServer.get(client, "/r/mandala/get/" + book));
        assertTrue(grid.contains("Health") && grid.contains("Run daily"), grid);
        assertTrue(ok(TestServer.get(client, "/r/mandalart/view/" + book)).contains("Year Plan"));
        // A goal of another grid is refused.
        String other = id(TestServer.post(client, "/r/mandalart/save", "{\"title\":\"Other\",\"locale\":\"en\"}"));
        // The parent "cat" belongs to the first grid, so creating under the other grid with it
        // must answer 401.
        assertEquals(401, TestServer.post(client, "/r/mandala/create/" + other, "{\"parentId\":\"" + cat + "\",\"name\":\"x\"}").statusCode());
    }

    @Test
    void projectTakesADocument() throws Exception {
        HttpClient client = TestServer.admin();
        // The save response is not parsed; the project id is cut out of the get_all text instead.
        ok(TestServer.post(client, "/r/project/save", "{\"name\":\"Handbooks\",\"description\":\"all manuals\"}"));
        String all = ok(TestServer.get(client, "/r/project/get_all"));
        assertTrue(all.contains("Handbooks"), all);
        // Takes the text before the first "Handbooks", then what follows the last "\"id\":\"" (6
        // characters) in it, then up to the next quote. Example: {"id":"p7","name":"Handbooks"}
        // gives {"id":"p7","name":", then p7","name":", then p7. This works only if the id field
        // comes before the name.
        String project = all.substring(0, all.indexOf("Handbooks"));
        project = project.substring(project.lastIndexOf("\"id\":\"") + 6);
        project = project.substring(0, project.indexOf('"'));
        String book = DocumentJobTest.newBook(client, "Manual");
        ok(TestServer.post(client, "/r/project/assign_document/" + project + "/" + book + "/true", "{}"));
        String docs = ok(TestServer.get(client, "/r/project/view_document/" + project));
        assertTrue(docs.contains("Manual"), docs);
        // Assigning the same book a second time must put ALREADY_ADDED in the body; the status
        // code is not checked.
        assertTrue(TestServer.post(client, "/r/project/assign_document/" + project + "/" + book + "/true", "{}").body().contains("ALREADY_ADDED"));
        ok(TestServer.post(client, "/r/project/save", "{\"name\":\"Sub handbooks\",\"parentId\":\"" + project + "\"}"));
        // Removing a project that has a child project is answered with PROJECT_HAS_CHILD.
        assertTrue(TestServer.post(client, "/r/project/remove/" + project, "{}").body().contains("PROJECT_HAS_CHILD"));
    }

    @Test
    void markdownFileUrlServesAChapter() throws Exception {
        HttpClient client = TestServer.admin();
        // ids[0] is the book and ids[1] the chapter, as used in the paths below.
        String[] ids = DocumentJobTest.newChapter(client, "Markdown");
        ok(DocumentJobTest.editorPost(client, ids[1], "/r/editor_text/save/" + ids[1], "{\"type\":\"NORMAL\",\"content\":\"<p>Plain <b>bold</b> words</p>\"}"));
        // The path /bookId/chapterId.md serves the chapter as markdown, so the HTML <b> must come
        // back as **bold**.
        String md = ok(TestServer.get(client, "/" + ids[0] + "/" + ids[1] + ".md"));
        assertTrue(md.contains("**bold**"), md);
        // Before publishing, an anonymous client is refused the markdown view with 401.
        assertEquals(401, TestServer.get(TestServer.client(), "/r/markdown/view/" + ids[0] + "/" + ids[1]).statusCode());
        // Once published, readers get it, and editing the book keeps it published.
        ok(TestServer.post(client, "/r/publishing/update/" + ids[0], "{\"isPublic\":true,\"type\":\"ALWAYS_PRESENT\",\"linkType\":\"default\"}"));
        // Saving the book again under the same id with a new title must not undo the publishing;
        // the anonymous fetch after it proves that.
        ok(TestServer.post(client, "/r/book/save", "{\"id\":\"" + ids[0] + "\",\"type\":\"BOOK\",\"title\":\"Markdown 2\",\"locale\":\"en\"}"));
        assertTrue(ok(TestServer.get(TestServer.client(), "/" + ids[0] + "/" + ids[1] + ".md")).contains("**bold**"));
    }

    @Test
    void translationIsSavedAndRemembered() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = DocumentJobTest.newChapter(client, "Translate");
        String el = DocumentJobTest.elementId(ok(DocumentJobTest.editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"type\":\"NORMAL\",\"content\":\"<p>Good morning</p>\"}")));
        // The language pair is set before saving, and later lookups use the same en/ko pair.
        ok(TestServer.post(client, "/r/translate/set_languages/" + ids[1], "{\"translationLanguage\":\"ko\",\"originalLanguage\":\"en\"}"));
        // The "sentences" pairs of original and translated text are what the memory lookups below
        // must find.
        String saved = ok(TestServer.post(client, "/r/translate/save/" + ids[1], "{\"id\":\"" + el + "\",\"type\":\"NORMAL\",\"content\":\"Guten Morgen\","
                + "\"sentences\":[{\"before\":\"Good morning\",\"after\":\"Guten Morgen\"}]}"));
        assertTrue(saved.contains("Guten Morgen"), saved);
        String elements = ok(TestServer.get(client, "/r/translate/get_elements/" + ids[1]));
        assertTrue(elements.contains("Guten Morgen"), elements);
        // Memory lookup takes the languages in the path and an array of texts in the body.
        String tm = ok(TestServer.post(client, "/r/translate/get_sentences/en/ko", "[{\"text\":\"Good morning\"}]"));
        assertTrue(tm.contains("Guten Morgen"), tm);
        String search = ok(TestServer.post(client, "/r/translate/search", "{\"text\":\"Good morning\",\"source\":\"en\",\"target\":\"ko\"}"));
        // The search must return the stored memory hit, and its text must not contain "google".
        assertTrue(search.contains("Guten Morgen") && !search.contains("google"), search);
        String page = ok(TestServer.get(client, "/r/translate/load/" + ids[1]));
        // brief(page) is passed as the failure message instead of the whole page.
        assertTrue(page.contains("\"originalLanguage\":\"en\"") && page.contains("\"translationLanguage\":\"ko\""), brief(page));
    }

    @Test
    void siteIsCrawledIntoABook() throws Exception {
        // Port 0 lets the system pick a free port, read back with getAddress().getPort().
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Any path ending in .md is answered with markdown; all others get HTML.
            if (path.endsWith(".md")) {
                byte[] b = "# Page two\n\nSecond *text*.\n".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "text/markdown; charset=UTF-8");
                // The exact body length is sent with the headers, and the exchange is closed after
                // writing.
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
                return;
            }
            // A path containing "two" gets page two; anything else gets the home page, whose only
            // link points to /docs/two.
            String html = path.contains("two") ? "<html><head><title>Two</title></head><body><h1>Page two</h1><p>Second text</p></body></html>"
                    : "<html><head><title>Home</title></head><body><h1>Welcome</h1><p>First text</p><a href=\"/docs/two\">next</a></body></html>";
            byte[] b = html.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        site.start();
        try {
            HttpClient client = TestServer.admin();
            String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/docs";
            // The pattern (.*) with replacement $1.md, if applied to a link, turns e.g.
            // .../docs/two into .../docs/two.md, which this site answers with markdown.
            String id = id(TestServer.post(client, "/r/site/save", "{\"name\":\"Local docs\",\"url\":\"" + url + "\",\"markdownPattern\":\"(.*)\",\"markdownReplacement\":\"$1.md\"}"));
            // A second site with the same url must not be accepted; any non-200 status passes.
            assertTrue(TestServer.post(client, "/r/site/save", "{\"name\":\"Again\",\"url\":\"" + url + "\"}").statusCode() != 200);
            String links = ok(TestServer.post(client, "/r/site/crawl/" + id, "{}"));
            // The response escapes slashes in JSON as \/, so the Java string "docs\\/two" matches
            // docs\/two.
            assertTrue(links.contains("docs\\/two"), links);
            String link = new JsonParser(links).parseArray().getObject(0).getString("id");
            // create_book returns a job handle; awaitWork polls it and returns the final state
            // text.
            String state = awaitWork(client, ok(TestServer.post(client, "/r/site/create_book/" + id, "{\"title\":\"Crawled\",\"linkIds\":[\"" + link + "\"]}")));
            assertTrue(state.contains("bookId"), state);
            // 10 is the length of "\"bookId\":\"", so the substring starts at the id, which is
            // then cut at its closing quote.
            String book = state.substring(state.indexOf("\"bookId\":\"") + 10);
            String tree = ok(TestServer.get(client, "/r/book/get_chapters/" + book.substring(0, book.indexOf('"'))));
            assertTrue(tree.contains("Page two"), tree);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            site.stop(0);
        }
    }

    /**
     * A published book whose chapter holds the text, as the item "Manual item" in a column of the menu
     * "Guides" of a new library; returns {bookId, libraryId, menuId}.
     */
    private static String[] libraryWith(HttpClient client, String text, String library) throws Exception {
        String[] ids = DocumentJobTest.newChapter(client, "Shelved manual");
        // The text is wrapped in one paragraph, so callers can search or look for it later.
        ok(DocumentJobTest.editorPost(client, ids[1], "/r/editor_text/save/" + ids[1], "{\"type\":\"NORMAL\",\"content\":\"<p>" + text + "</p>\"}"));
        // The book is made public before it is shelved.
        ok(TestServer.post(client, "/r/publishing/update/" + ids[0], "{\"isPublic\":true,\"type\":\"ALWAYS_PRESENT\",\"linkType\":\"default\"}"));
        String lib = id(TestServer.post(client, "/r/library/save", "{\"name\":\"" + library + "\",\"locale\":\"en\"}"));
        String menu = id(TestServer.post(client, "/r/library_item/save", "{\"libraryId\":\"" + lib + "\",\"type\":\"MENU\",\"name\":\"Guides\"}"));
        // Items are created inside a column, so a column is added under the menu first.
        String column = id(TestServer.post(client, "/r/library_item/add_column/" + menu, "{}"));
        // The body is an array of items, each pointing to a document by its book id.
        ok(TestServer.post(client, "/r/library_items/create/" + column, "[{\"name\":\"Manual item\",\"document\":\"" + ids[0] + "\"}]"));
        return new String[] { ids[0], lib, menu };
    }

    @Test
    void groupItemsKeepTheOrderTheyWereAddedIn() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = libraryWith(client, "Ordered shelf", "xd Portal");
        // A second column is added to the helper's menu so the groups have a fresh parent.
        String column = id(TestServer.post(client, "/r/library_item/add_column/" + ids[2], "{}"));
        // A JSON template whose %s is filled with the group name; String.format fills it for each
        // group.
        String group = "{\"libraryId\":\"" + ids[1] + "\",\"type\":\"GROUP\",\"name\":\"xd %s\",\"parentId\":\"" + column + "\"}";
        String kept = id(TestServer.post(client, "/r/library_item/save", String.format(group, "kept")));
        String gone = id(TestServer.post(client, "/r/library_item/save", String.format(group, "gone")));
        // Each item is placed in the "kept" group by id.
        String item = "{\"name\":\"xd %s\",\"document\":\"" + ids[0] + "\",\"group\":\"" + kept + "\"}";
        ok(TestServer.post(client, "/r/library_items/create/" + column, "[" + String.format(item, "first") + "]"));
        // A sibling group is removed between the two creates; the later items must still follow
        // the first.
        ok(TestServer.post(client, "/r/library_item/remove/" + gone, "{}"));
        ok(TestServer.post(client, "/r/library_items/create/" + column, "[" + String.format(item, "second") + "," + String.format(item, "third") + "]"));
        String view = ok(TestServer.get(client, "/r/library_item/get/" + kept));
        // The group view must list the three items in the order they were created.
        assertTrue(view.indexOf("xd first") < view.indexOf("xd second") && view.indexOf("xd second") < view.indexOf("xd third"), view);
    }

    @Test
    void libraryMenuHoldsDocumentItemsAndIsSearched() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = libraryWith(client, "Zebrafish habitat", "Item Portal");
        String lib = ids[1], menu = ids[2];
        HttpClient anonymous = TestServer.client();
        // An anonymous client can read the library's menu and item names.
        String items = ok(TestServer.get(anonymous, "/r/library_search/get_items/" + lib));
        assertTrue(items.contains("Guides") && items.contains("Manual item"), items);
        // keyword=1 goes as a query parameter with the query in the body; the search runs as a job
        // polled by awaitWork.
        String state = awaitWork(anonymous, ok(TestServer.post(anonymous, "/r/library_search/" + lib + "?keyword=1", "{\"query\":\"Zebrafish\"}")));
        assertTrue(state.contains("Zebrafish"), state);
        // For this library the documents download returns an empty JSON array.
        assertEquals("[]", ok(TestServer.get(client, "/r/library_download/" + lib + "/documents")));
        assertTrue(ok(TestServer.get(client, "/r/library_download/" + lib)).contains("Item Portal"));
        // The same download is refused with 401 for the anonymous client.
        assertEquals(401, TestServer.get(anonymous, "/r/library_download/" + lib).statusCode());
        // Removing the menu must also take its item out of the listing, since both names are
        // checked as gone.
        ok(TestServer.post(client, "/r/library_item/remove/" + menu, "{}"));
        items = ok(TestServer.get(anonymous, "/r/library_search/get_items/" + lib));
        assertTrue(!items.contains("Guides") && !items.contains("Manual item"), items);
    }

    @Test
    void aPlainWriterIsRefused() throws Exception {
        HttpClient admin = TestServer.admin();
        ok(PlatformJobTest.createUser(admin, "libwriter"));
        // The password must match what PlatformJobTest.createUser sets for this user.
        HttpClient writer = TestServer.signIn("libwriter", "Pass-word-12");
        assertEquals("true", TestServer.get(writer, "/r/user/logined").body());
        String milestone = id(TestServer.post(admin, "/r/milestone/save", "{\"name\":\"Admin only\",\"type\":\"DATE\",\"dueDate\":\"2027-02-01\"}"));
        // The writer tries to overwrite the admin's milestone by its id and gets 401.
        assertEquals(401, TestServer.post(writer, "/r/milestone/save", "{\"id\":\"" + milestone + "\",\"name\":\"Taken\"}").statusCode());
        String lib = id(TestServer.post(admin, "/r/library/save", "{\"name\":\"Closed Portal\",\"locale\":\"en\"}"));
        assertEquals(401, TestServer.post(writer, "/r/library_item/save", "{\"libraryId\":\"" + lib + "\",\"type\":\"MENU\",\"name\":\"X\"}").statusCode());
        // Even a read-only memory lookup is refused to the plain writer.
        assertEquals(401, TestServer.post(writer, "/r/translate/get_sentences/en/ko", "[{\"text\":\"Good morning\"}]").statusCode());
        String book = id(TestServer.post(admin, "/r/mandalart/save", "{\"title\":\"Private Plan\",\"locale\":\"en\"}"));
        assertEquals(401, TestServer.get(writer, "/r/mandala/get/" + book).statusCode());
    }

    @Test
    void savedSentenceIsFoundAgainWithItsFullStop() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = DocumentJobTest.newChapter(client, "Valves");
        String el = DocumentJobTest.elementId(ok(DocumentJobTest.editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"type\":\"NORMAL\",\"content\":\"<p>Open the valve slowly before priming.</p>\"}")));
        ok(TestServer.post(client, "/r/translate/set_languages/" + ids[1], "{\"translationLanguage\":\"fr\",\"originalLanguage\":\"en\"}"));
        String pair = "{\"id\":\"" + el + "\",\"type\":\"NORMAL\",\"content\":\"Ouvrir la vanne lentement.\","
                + "\"sentences\":[{\"before\":\"Open the valve slowly before priming.\",\"after\":\"Ouvrir la vanne lentement.\"}]}";
        // The same pair is saved twice; the lookup must still return a single match.
        ok(TestServer.post(client, "/r/translate/save/" + ids[1], pair));
        ok(TestServer.post(client, "/r/translate/save/" + ids[1], pair));
        String tm = ok(TestServer.post(client, "/r/translate/get_sentences/en/fr", "[{\"text\":\"Open the valve slowly before priming.\"}]"));
        // Reads the "matches" array inside the "value" object of the first result.
        JsonArray matches = new JsonParser(tm).parseArray().getObject(0).getObject("value").getArray("matches");
        // The full stop is part of the query text, so an exact match must survive it.
        assertTrue(matches != null && matches.size() == 1 && tm.contains("Ouvrir la vanne lentement"), tm);
    }

    @Test
    void indexPageRangeListsWhereItStarts() throws Exception {
        HttpClient client = TestServer.admin();
        // ids[2] is the element holding the opening mark, used below as previous_id and as the
        // expected location.
        String[] ids = DocumentJobTest.chapterWith(client, "xd Ranged", "<p>Valves <span class=\"mark index\">xd valves(</span></p>");
        ok(DocumentJobTest.editorPost(client, ids[1], "/r/editor_text/save/" + ids[1],
                "{\"previous_id\":\"" + ids[2] + "\",\"type\":\"NORMAL\",\"content\":\"<p>Pumps <span class=\\\"mark index\\\">xd valves)</span></p>\"}"));
        String index = ok(TestServer.get(client, "/r/index/get/" + ids[0]));
        // "xd valves(" opens and "xd valves)" closes a range; the entry must list only the opening
        // element's anchor.
        assertTrue(index.contains("{\"name\":\"xd valves\",\"locations\":[\"#" + ids[2] + "\"]}"), index);
    }

    @Test
    void librarySiteZipHoldsTheBookPages() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = libraryWith(client, "Otter burrow notes", "Site Portal");
        String lib = ids[1];
        // The export runs as a job; the final state must report completion with neither error
        // marker present.
        String state = awaitWork(client, ok(TestServer.post(client, "/r/export_library/build/" + lib, "{}")));
        assertTrue(state.contains("\"completed\":true") && !state.contains("appError") && !state.contains("THROWABLE"), state);
        // The archive is fetched as bytes with a plain request on the admin client.
        HttpResponse<byte[]> zip = client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/export_library/download/" + lib))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        // ExportJobTest.entries turns the zip into a map from entry name to contents.
        Map<String, String> files = ExportJobTest.entries(zip.body());
        // Each book gets its own script named after its id, which must contain the chapter text.
        assertTrue(files.getOrDefault("resource/script/html_" + ids[0] + ".js", "").contains("Otter burrow notes"), files.keySet().toString());
        assertTrue(files.getOrDefault("resource/script/html_library.js", "").contains("Manual item"), files.keySet().toString());
        assertTrue(files.containsKey("index.html") && files.containsKey("resource/script/html.js"), files.keySet().toString());
    }
}
