/*
 * Exercises the analytics, search, link, notice, banner, see-also, keyword and notification
 * endpoints over HTTP, mostly as the admin. Each test builds its own book with DocumentJobTest
 * helpers, whose returned ids are used as book, chapter and element in that order, then reads the
 * reports back and checks their JSON text with contains. Jobs that run in the background are
 * started and then waited on with awaitWork. One test signs in a second writer to check that the
 * admin's book stays out of that writer's reach.
 */
package com.zensario;

import static com.zensario.TestServer.awaitWork;
import static com.zensario.TestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.zensario.json.JsonParser;

/** Analytics, search, link checking, notices, banners, see-also and keywords. */
@Order(9)
class AnalyticsJobTest {

    /**
     * Publishing makes the book public, so an anonymous client can read a chapter. That read must
     * show up in today's visit report under both ids, must drop out when only signed-in readers
     * are asked for, and the same range must export as Excel.
     */
    @Test
    void anonymousReadingIsCountedInVisitReport() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = DocumentJobTest.chapterWith(client, "Visited", "<p>Visited words</p>");
        ok(TestServer.post(client, "/r/publishing/update/" + ids[0], "{\"isPublic\":true,\"type\":\"ALWAYS_PRESENT\",\"linkType\":\"default\"}"));
        // A fresh anonymous client reads the chapter through the viewer, with the
        // X-Requested-With: XMLHttpRequest header set.
        ok(TestServer.client().send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/viewer/content/" + ids[0] + "/" + ids[1])))
                .header("X-Requested-With", "XMLHttpRequest").GET().build(), HttpResponse.BodyHandlers.ofString()));
        String today = LocalDate.now().toString();
        // The range is left unclosed, so each request can either close it with } or first add a
        // user filter.
        String range = "{\"from\":\"" + today + "\",\"to\":\"" + today + "\"";
        String report = ok(TestServer.post(client, "/r/visit_statistics/get", range + "}"));
        assertTrue(report.contains(ids[0]) && report.contains(ids[1]), report);
        // The anonymous visit is dropped when only signed-in readers are asked for.
        String signedIn = ok(TestServer.post(client, "/r/visit_statistics/get", range + ",\"user\":\"show_only_logged_in\"}"));
        assertTrue(!signedIn.contains("\"" + ids[0] + "\":{"), signedIn);
        String excel = ok(TestServer.post(client, "/r/visit_statistics/excel", range + "}"));
        // The Excel export is a zip archive, so its body starts with PK.
        assertTrue(excel.startsWith("PK"), excel);
        // A range without a to date must be refused with a status of 400 or above.
        assertTrue(TestServer.post(client, "/r/visit_statistics/get", "{\"from\":\"" + today + "\"}").statusCode() >= 400);
    }

    /**
     * Counts a three-word chapter, builds an EPUB with a theme taken from the build form, and
     * checks that the built file is listed, that its download counts as a visit, and that it can
     * be removed.
     */
    @Test
    void documentAndBuildFileStatisticsAreGiven() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = DocumentJobTest.chapterWith(client, "Counted", "<p>One two three</p>");
        String stats = ok(TestServer.get(client, "/r/document_statistics/get/" + ids[0]));
        // One element holding One two three gives elementCount 1 and wordCount 3.
        assertTrue(stats.contains("\"title\":\"Counted\",\"elementCount\":1,\"wordCount\":3"), stats);
        String form = ok(TestServer.get(client, "/r/document_build_controller/get/" + ids[0]));
        // field is given only the part of the form from webThemes on, so it returns the first id
        // there, that of the first listed web theme.
        String theme = ExportJobTest.field(form.substring(form.indexOf("webThemes")), "id");
        // awaitWork blocks until the build finishes, so the file list below already holds the
        // EPUB.
        awaitWork(client, ok(TestServer.post(client, "/r/epub/build/" + ids[0], "{\"epubTheme\":\"" + theme + "\"}")));
        String files = ok(TestServer.get(client, "/r/build_file_statistics/get/" + ids[0]));
        assertTrue(files.contains("\"isOwner\":true") && files.contains("\"_selectable\":true"), files);
        // A download of the file counts as a visit to the book.
        assertTrue(ok(TestServer.get(client, "/r/epub/download/" + ids[0])).startsWith("PK"));
        String today = LocalDate.now().toString();
        String visits = ok(TestServer.post(client, "/r/visit_statistics/get", "{\"from\":\"" + today + "\",\"to\":\"" + today + "\"}"));
        // The download is counted under the id #epub with count 1.
        assertTrue(visits.contains("{\"id\":\"#epub\",\"count\":1}"), visits);
        String fileId = ExportJobTest.field(files, "id");
        // remove_selected takes a JSON array of file ids, here the one file just built.
        ok(TestServer.post(client, "/r/build_file_statistics/remove_selected/" + ids[0], "[\"" + fileId + "\"]"));
        files = ok(TestServer.get(client, "/r/build_file_statistics/get/" + ids[0]));
        assertTrue(files.contains("\"files\":[]"), files);
    }

    /**
     * Online validation fetches the missing page and image and reports a 404 and an unavailable
     * image, while the anchor #0123456789abcdef matches no element. Offline validation fetches
     * nothing but still reports that anchor.
     */
    @Test
    void validationReportsBrokenLoopbackLink() throws Exception {
        HttpClient client = TestServer.admin();
        // A path on the test server that the test expects to answer 404.
        String missing = TestServer.url("/no-such-page");
        String[] ids = DocumentJobTest.chapterWith(client, "Linked", "<p>See <a href=\"" + missing + "\">there</a> and <a href=\"#0123456789abcdef\">gone</a><img src=\"" + missing + ".png\"></p>");
        // The last path segment is the offline flag: false fetches URLs, true does not.
        String work = awaitWork(client, ok(TestServer.get(client, "/r/book_analytics/validate/" + ids[0] + "/false")));
        assertTrue(work.contains("UNKNOWN_REFERENCE") && work.contains("\"responseCode\":404") && work.contains("UNAVAILABLE_IMAGE"), work);
        String offline = awaitWork(client, ok(TestServer.get(client, "/r/book_analytics/validate/" + ids[0] + "/true")));
        // Offline, no URL is fetched, but a reference to a missing element is still reported.
        assertTrue(offline.contains("\"completed\":true") && offline.contains("#0123456789abcdef") && !offline.contains("responseCode") && !offline.contains("IMAGE"), offline);
    }

    /**
     * A public book is searched by an anonymous reader, and the search is counted in the book's
     * search statistics. find hands the book back for a rebuild until /r/find/rebuild is called,
     * and again after each edit.
     */
    @Test
    void textIsFoundInABookAndAcrossBooks() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = DocumentJobTest.chapterWith(client, "Searchable", "<p>Quokka habitats vary</p>");
        ok(TestServer.post(client, "/r/publishing/update/" + ids[0], "{\"isPublic\":true,\"type\":\"ALWAYS_PRESENT\",\"linkType\":\"default\"}"));
        HttpClient reader = TestServer.client();
        String found = awaitWork(reader, ok(TestServer.post(reader, "/r/viewer/search/" + ids[0], "{\"query\":\"quokka\"}")));
        assertTrue(found.contains(ids[1]), found);
        String inBook = ok(TestServer.post(reader, "/r/find/chapter_search/" + ids[0], "{\"chapterId\":\"" + ids[1] + "\",\"keyword\":\"quokka\"}"));
        assertTrue(inBook.contains("Quokka"), inBook);
        String today = LocalDate.now().toString();
        String asked = ok(TestServer.post(client, "/r/search_statistics/get/" + ids[0], "{\"from\":\"" + today + "\",\"to\":\"" + today + "\"}"));
        // The reader's query is recorded once under search_keyword.
        assertTrue(asked.contains("\"search_keyword\":\"quokka\",\"count\":1"), asked);
        String summary = ok(TestServer.post(client, "/r/search_statistics/summary", "{\"from\":\"" + today + "\",\"to\":\"" + today + "\"}"));
        // The summary counts that search under the book id.
        assertTrue(summary.contains("{\"id\":\"" + ids[0] + "\",\"count\":1}"), summary);
        // A book whose n-gram index is stale is handed back for rebuilding instead of searched.
        String stale = ok(TestServer.post(client, "/r/find/find", "{\"query\":\"quokka\",\"documents\":[\"" + ids[0] + "\"]}"));
        assertTrue(stale.contains("\"rebuild\"") && stale.contains(ids[0]), stale);
        ok(TestServer.get(client, "/r/find/rebuild/" + ids[0]));
        String all = ok(TestServer.post(client, "/r/find/find", "{\"query\":\"quokka\",\"documents\":[\"" + ids[0] + "\"]}"));
        // Once rebuilt, find counts the hit and marks the matched text with mark.
        assertTrue(all.contains("\"count\":1") && all.contains(ids[0]) && all.contains("<mark>Quokka"), all);
        // An edit makes the index stale again; once rebuilt, the new word is found.
        Thread.sleep(1100);
        ok(DocumentJobTest.editorPost(client, ids[1], "/r/editor_text/save/" + ids[1], "{\"id\":\"" + ids[2] + "\",\"type\":\"NORMAL\",\"content\":\"<p>Wombat burrows</p>\"}"));
        String find = "{\"query\":\"wombat\",\"documents\":[\"" + ids[0] + "\"]}";
        assertTrue(ok(TestServer.post(client, "/r/find/find", find)).contains("\"rebuild\""));
        ok(TestServer.get(client, "/r/find/rebuild/" + ids[0]));
        String again = ok(TestServer.post(client, "/r/find/find", find));
        assertTrue(again.contains("<mark>Wombat"), again);
    }

    /**
     * A link to another chapter by #chapterId is extracted, the external link is listed, and after
     * link init the target chapter lists the source among its backLinks.
     */
    @Test
    void crossChapterLinksAreExtracted() throws Exception {
        HttpClient client = TestServer.admin();
        String[] target = DocumentJobTest.newChapter(client, "Target");
        String[] ids = DocumentJobTest.chapterWith(client, "Source", "<p>Go <a href=\"#" + target[1] + "\">target</a> or <a class=\"link\" href=\"http://127.0.0.1/out\">out</a></p>");
        String links = ok(TestServer.get(client, "/r/link/extract/" + ids[0]));
        assertTrue(links.contains(target[1]), links);
        String listed = ok(TestServer.get(client, "/r/link_analysis/get_links/" + ids[0]));
        assertTrue(listed.contains("http:\\/\\/127.0.0.1\\/out") && listed.contains(ids[1]), listed);
        ok(TestServer.get(client, "/r/link/init/" + ids[0]));
        String back = ok(TestServer.get(client, "/r/link/get_links/" + target[0] + "/" + target[1]));
        assertTrue(back.contains("backLinks") && back.contains(ids[1]), back);
    }

    /**
     * Saves a notice on a new book, edits it by id, reads the edit back, removes it, and expects
     * 404 on the next read.
     */
    @Test
    void noticeIsSavedAndShown() throws Exception {
        HttpClient client = TestServer.admin();
        String book = DocumentJobTest.newBook(client, "Noticed");
        String saved = ok(TestServer.post(client, "/r/notice/save", "{\"subject\":\"" + book + "\",\"description\":\"Closed tonight\"}"));
        String id = new JsonParser(saved).parseObject().getString("id");
        ok(TestServer.post(client, "/r/notice/save/" + id, "{\"description\":\"Open again\"}"));
        String notice = ok(TestServer.get(client, "/r/notice/get/" + id));
        assertTrue(notice.contains("Open again"), notice);
        ok(TestServer.post(client, "/r/notice/remove/" + id, "{}"));
        assertEquals(404, TestServer.get(client, "/r/notice/get/" + id).statusCode());
    }

    /**
     * A banner whose end falls before its start is not saved, so no id comes back. An active
     * WEB_VIEWER banner without a target shows in every book's options, and one targeted at
     * SELECTED shows only on the documents toggled in.
     */
    @Test
    void activeViewerBannerShowsInBookOptions() throws Exception {
        HttpClient client = TestServer.admin();
        String book = DocumentJobTest.newBook(client, "Bannered");
        String bad = ok(TestServer.post(client, "/r/banner/save", "{\"type\":[\"WEB_VIEWER\"],\"name\":\"Late\",\"state\":true,\"locale\":\"en\","
                + "\"content\":\"Wrong order\",\"startTime\":{\"date\":\"20300102\",\"hour\":1,\"minute\":0},\"endTime\":{\"date\":\"20300101\",\"hour\":1,\"minute\":0}}"));
        assertTrue(!bad.contains("\"id\""), bad);
        ok(TestServer.post(client, "/r/banner/save", "{\"type\":[\"WEB_VIEWER\"],\"name\":\"Hours\",\"state\":true,\"locale\":\"en\",\"content\":\"Holiday hours\"}"));
        String options = ok(TestServer.get(client, "/r/viewer/get_option/" + book));
        assertTrue(options.contains("Holiday hours") && !options.contains("Wrong order"), options);
        // A banner for selected documents shows only on the documents toggled in.
        String chosen = new JsonParser(ok(TestServer.post(client, "/r/banner/save", "{\"type\":[\"WEB_VIEWER\"],\"name\":\"Chosen\","
                + "\"state\":true,\"locale\":\"en\",\"content\":\"Chosen only\",\"target\":\"SELECTED\"}"))).parseObject().getString("id");
        // The last segment, true, toggles this book into the banner's selection.
        ok(TestServer.get(client, "/r/banner/toggle_document/" + chosen + "/" + book + "/true"));
        assertTrue(ok(TestServer.get(client, "/r/viewer/get_option/" + book)).contains("Chosen only"));
        String other = DocumentJobTest.newBook(client, "Unbannered");
        assertTrue(!ok(TestServer.get(client, "/r/viewer/get_option/" + other)).contains("Chosen only"));
    }

    /**
     * Adds a link and a group to the chapter, sorts the link under the group, and checks the
     * nested order, the link among the chapter's links, and that it is gone after removal.
     */
    @Test
    void seeAlsoLinkIsListedForTheChapter() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = DocumentJobTest.newChapter(client, "Related");
        String link = new JsonParser(ok(TestServer.post(client, "/r/see_also/add_link/" + ids[1],
                "{\"name\":\"Home page\",\"href\":\"http://127.0.0.1/home\"}"))).parseObject().getString("id");
        String group = new JsonParser(ok(TestServer.post(client, "/r/see_also/add_group/" + ids[1], "{\"name\":\"Further\"}"))).parseObject().getString("id");
        // sort takes the whole tree as nested id objects, so the group comes first with the link
        // as its only child.
        ok(TestServer.post(client, "/r/see_also/sort", "[{\"id\":\"" + group + "\",\"children\":[{\"id\":\"" + link + "\"}]}]"));
        String list = ok(TestServer.get(client, "/r/see_also/get/" + ids[1]));
        assertTrue(list.startsWith("[{\"id\":\"" + group + "\"") && list.contains("\"children\":[{\"id\":\"" + link), list);
        String links = ok(TestServer.get(client, "/r/link/get_links/" + ids[0] + "/" + ids[1]));
        assertTrue(links.contains("Home page"), links);
        ok(TestServer.post(client, "/r/see_also/remove/" + link, "{}"));
        assertTrue(!ok(TestServer.get(client, "/r/see_also/get/" + ids[1])).contains("Home page"));
    }

    /**
     * A query of scrubwallaby finds the keyword whose alternative is Scrub Wallaby. An update
     * replaces the old alternative, so only rockwallaby matches afterwards, and removing the
     * keyword leaves no match at all.
     */
    @Test
    void alternativeKeywordSuggestsTheKeyword() throws Exception {
        HttpClient client = TestServer.admin();
        String book = DocumentJobTest.newBook(client, "Keyworded");
        String kw = ok(TestServer.post(client, "/r/keyword/create", "{\"name\":\"Quokka\",\"description\":\"d\",\"alternativeKeyword\":\"Scrub Wallaby\"}"));
        String group = ok(TestServer.post(client, "/r/keyword_group/save", "{\"name\":\"Animals\",\"locale\":\"en\",\"description\":\"d\"}"));
        String kwId = new JsonParser(kw).parseObject().getString("id");
        // The keyword is assigned to a group before any suggestion is asked for.
        ok(TestServer.get(client, "/r/keyword/assign/" + kwId + "/" + new JsonParser(group).parseObject().getString("id")));
        String hits = ok(TestServer.get(client, "/r/viewer/keyword_suggestion/" + book + "?query=scrubwallaby"));
        assertEquals("[\"Quokka\"]", hits);
        ok(TestServer.post(client, "/r/keyword/update/" + kwId, "{\"name\":\"Quokka\",\"description\":\"d\",\"alternativeKeyword\":\"Rock Wallaby\"}"));
        assertEquals("[]", ok(TestServer.get(client, "/r/viewer/keyword_suggestion/" + book + "?query=scrubwallaby")));
        assertEquals("[\"Quokka\"]", ok(TestServer.get(client, "/r/viewer/keyword_suggestion/" + book + "?query=rockwallaby")));
        ok(TestServer.post(client, "/r/keyword/remove/" + kwId, "{}"));
        assertEquals("[]", ok(TestServer.get(client, "/r/viewer/keyword_suggestion/" + book + "?query=rockwallaby")));
    }

    /**
     * A second writer, not the admin, gets 401 from the statistics, validation, notice and search
     * statistics calls on the admin's book, while find and the visit report answer but leave that
     * book out.
     */
    @Test
    void anotherWritersBookStaysOutOfReach() throws Exception {
        HttpClient admin = TestServer.admin();
        String[] ids = DocumentJobTest.chapterWith(admin, "Private", "<p>Secret words</p>");
        ok(PlatformJobTest.createUser(admin, "statwriter"));
        // signIn returns a client holding the writer's session, and logined must answer true for
        // it.
        HttpClient writer = TestServer.signIn("statwriter", "Pass-word-12");
        assertEquals("true", ok(TestServer.get(writer, "/r/user/logined")));
        assertEquals(401, TestServer.get(writer, "/r/document_statistics/get/" + ids[0]).statusCode());
        assertEquals(401, TestServer.get(writer, "/r/build_file_statistics/get/" + ids[0]).statusCode());
        assertEquals(401, TestServer.get(writer, "/r/book_analytics/validate/" + ids[0] + "/true").statusCode());
        assertEquals(401, TestServer.post(writer, "/r/notice/save", "{\"subject\":\"" + ids[0] + "\",\"description\":\"x\"}").statusCode());
        String found = ok(TestServer.post(writer, "/r/find/find", "{\"query\":\"secret\",\"documents\":[\"" + ids[0] + "\"]}"));
        assertTrue(!found.contains("Secret"), found);
        String today = LocalDate.now().toString();
        String report = ok(TestServer.post(writer, "/r/visit_statistics/get", "{\"from\":\"" + today + "\",\"to\":\"" + today + "\"}"));
        assertTrue(!report.contains(ids[0]), report);
        assertEquals(401, TestServer.post(writer, "/r/search_statistics/get/" + ids[0], "{\"from\":\"" + today + "\",\"to\":\"" + today + "\"}").statusCode());
    }

    /**
     * Sends a notification to an empty user list, registers an EVENT api key for the admin, and
     * polls the api until a NOTIFICATION_SEND event carrying the content appears.
     */
    @Test
    void broadcastNotificationReachesItsRecipient() throws Exception {
        HttpClient admin = TestServer.admin();
        ok(TestServer.post(admin, "/r/notification_sender/send", "{\"subject\":\"Downtime\",\"content\":\"Back soon\",\"user\":[]}"));
        String key = new JsonParser(ok(TestServer.post(admin, "/r/api_manager/save",
                "{\"name\":\"Events\",\"type\":\"EVENT\",\"caller\":\"" + TestServer.ADMIN_ID + "\"}"))).parseObject().getString("id");
        // The event enters the queue from a worker thread, so the queue is drained until it is there.
        String list = "";
        // At most 50 passes, 100 ms apart, about five seconds in all; each pass runs the event
        // monitor before it reads the list.
        for (int i = 0; i < 50 && !list.contains("NOTIFICATION_SEND"); i++, Thread.sleep(100)) {
            ok(TestServer.get(admin, "/r/event_monitor/execute"));
            // The list is read through the api key in the path by an anonymous client, for the
            // admin's user id.
            list = ok(TestServer.get(TestServer.client(), "/r/api/" + key + "?action=NOTIFICATION_LIST_BY_USER&userId=" + TestServer.ADMIN_ID));
        }
        assertTrue(list.contains("\"type\":\"NOTIFICATION_SEND\"") && list.contains("Back soon"), list);
    }

    /**
     * Only the repeated escaped word is expected as missing from the dictionary, with count 1,
     * while the other words, pump among them, are not listed; a second call must return exactly
     * the same list.
     */
    @Test
    void wordAnalysisListsTheWordsTheDictionaryLacks() throws Exception {
        HttpClient client = TestServer.admin();
        String[] ids = DocumentJobTest.chapterWith(client, "Words", "<p>\uc0ac\uacfc\ub97c \uba39\uc5c8\ub2e4 \ubdc1\ubdc1 pump</p>");
        String words = ok(TestServer.get(client, "/r/word_analysis/get_words/" + ids[0]));
        assertEquals("[{\"word\":\"\ubdc1\ubdc1\",\"count\":1}]", words);
        assertEquals(words, ok(TestServer.get(client, "/r/word_analysis/get_words/" + ids[0])));
    }
}
