/*
 * Drives the server over HTTP the way outside clients do. An admin client creates books, channels,
 * tasks and Api records through /r endpoints. Then a client with no sign-in calls /r/api/<key>
 * with an action and asserts the JSON status or error code that comes back. newApi saves an Api
 * record and returns its id as the key; newUser makes a user through a USER key and signs it in;
 * mcp and tool post JSON-RPC bodies to /r/mcp with a bearer key and unwrap the tool's text result.
 * Inside each test, the admin sets grants and attributes before the outside calls that depend on
 * them.
 */
package com.zensario;

import static com.zensario.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zensario.api.domain.ApiKeyManager;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** The public REST API (/r/api) and the MCP server (/r/mcp) as outside clients call them; the task desk and library. */
@Order(6)
class RestJobTest {

    /** An admin-made Api record of the given type; its id is the key outside clients use. */
    private static String newApi(HttpClient admin, String type, String caller) throws Exception {
        // The body is built by string concatenation, so type and caller go into the JSON as they
        // are and must hold no quotes. The caller field names the user the key acts as.
        return json(TestServer.post(admin, "/r/api_manager/save",
                "{\"name\":\"" + type + " key\",\"type\":\"" + type + "\",\"caller\":\"" + caller + "\"}")).getString("id");
    }

    @Test
    void docApiListsReadsAndRenamesChapters() throws Exception {
        HttpClient admin = TestServer.admin();
        // The id from the save reply is used both as the chapter's parent and for the doc grant
        // below.
        String bookId = json(TestServer.post(admin, "/r/book/save",
                "{\"type\":\"BOOK\",\"title\":\"Api Manual\",\"locale\":\"en\"}")).getString("id");
        // Only the status is checked here; the chapter's id is found later through DOC_GET.
        assertEquals(200, TestServer.post(admin, "/r/chapter/save/" + bookId,
                "{\"title\":\"First Steps\",\"type\":\"CHAPTER\"}").statusCode());
        String key = newApi(admin, "DOC", TestServer.ADMIN_ID);
        // The /doc/<bookId>/true attribute grants this one book to the key. Without it, DOC_GET
        // answers API_HAS_NOT_DOC, as apiRefusesWrongKeysMethodsAndDocs shows.
        assertEquals(200, TestServer.get(admin, "/r/api_manager/set_attribute/" + key + "/doc/" + bookId + "/true").statusCode());

        // client() carries no sign-in, so the key in the path is the only thing that authorises
        // these calls.
        HttpClient outside = TestServer.client();
        JsonObject list = json(TestServer.get(outside, "/r/api/" + key + "?action=DOC_LIST"));
        assertEquals("success", list.getString("status"), list.render());
        assertTrue(list.render().contains("Api Manual"), list.render());

        // Both /r/api/<key> and /r/api/call/<key> reach the api. The document's chapters array
        // holds the chapter saved above at index 0.
        JsonObject doc = json(TestServer.get(outside, "/r/api/call/" + key + "?action=DOC_GET&docId=" + bookId))
                .getObject("document");
        assertTrue(doc.render().contains("First Steps"), doc.render());
        String chapterId = doc.getArray("chapters").getObject(0).getString("id");

        JsonObject content = json(TestServer.get(outside, "/r/api/" + key + "?action=DOC_CHAPTER_CONTENT&chapterId=" + chapterId));
        assertEquals("success", content.getString("status"), content.render());

        // Write actions go as POST with the action in the JSON body, while reads go as GET with
        // the action in the query.
        JsonObject renamed = json(TestServer.post(outside, "/r/api/" + key,
                "{\"action\":\"CHAPTER_UPDATE\",\"id\":\"" + chapterId + "\",\"title\":\"Getting Started\"}"));
        assertEquals("success", renamed.getString("status"), renamed.render());
        // Reading back through DOC_GET shows the new title was stored and not only echoed in the
        // reply.
        assertTrue(TestServer.get(outside, "/r/api/" + key + "?action=DOC_GET&docId=" + bookId).body()
                .contains("Getting Started"));

        // Published through the api, the book is reached by a key that lists only "PUBLISHED".
        JsonObject published = json(TestServer.post(outside, "/r/api/" + key,
                "{\"action\":\"DOC_PUBLISH\",\"id\":\"" + bookId + "\",\"link\":\"api-manual\",\"isPublic\":true}"));
        assertEquals("success", published.getString("status"), published.render());
        String publicKey = newApi(admin, "DOC", TestServer.ADMIN_ID);
        // The grant reply is not checked; a failed grant would surface as the published assertion
        // below failing.
        TestServer.get(admin, "/r/api_manager/set_attribute/" + publicKey + "/doc/PUBLISHED/true");
        JsonObject got = json(TestServer.get(outside, "/r/api/" + publicKey + "?action=DOC_GET&docId=" + bookId));
        // The published flag on the returned document shows the book came through the PUBLISHED
        // grant.
        assertTrue(got.getObject("document").isTrue("published"), got.render());
    }

    @Test
    void apiRefusesWrongKeysMethodsAndDocs() throws Exception {
        HttpClient admin = TestServer.admin();
        HttpClient outside = TestServer.client();
        // A key with no record behind it is refused with UNKNOWN_API in the body; only the body is
        // checked, not the status.
        assertTrue(TestServer.get(outside, "/r/api/no-such-key?action=DOC_LIST").body().contains("UNKNOWN_API"));
        // The caller is empty, yet the last DOC_LIST in this test succeeds, so an empty caller
        // does not block reads on its own.
        String key = newApi(admin, "DOC", "");
        // DOC_LIST is a read, so sending it as POST is refused with UNSUPPORTED_HTTP_METHOD.
        assertTrue(TestServer.post(outside, "/r/api/" + key, "{\"action\":\"DOC_LIST\"}").body()
                .contains("UNSUPPORTED_HTTP_METHOD"));
        // USER_LIST is not accepted on this DOC key.
        assertTrue(TestServer.get(outside, "/r/api/" + key + "?action=USER_LIST").body().contains("UNSUPPORTED_ACTION"));
        String bookId = json(TestServer.post(admin, "/r/book/save",
                "{\"type\":\"BOOK\",\"title\":\"Not Shared\",\"locale\":\"en\"}")).getString("id");
        // The book exists but was never granted to this key.
        assertTrue(TestServer.get(outside, "/r/api/" + key + "?action=DOC_GET&docId=" + bookId).body()
                .contains("API_HAS_NOT_DOC"));
        // Allowing one client address that is not the test's own makes the key check addresses, so
        // the test client is now refused.
        TestServer.get(admin, "/r/api_manager/set_attribute/" + key + "/clientIp/10.9.9.9/true");
        assertTrue(TestServer.get(outside, "/r/api/" + key + "?action=DOC_LIST").body().contains("NOT_ALLOWED_CLIENT_IP"));
        // /r/api/client_ip reports the address the server sees for this connection. Allowing it
        // too lets the next call through while the first address stays allowed.
        String ip = json(TestServer.get(outside, "/r/api/client_ip")).getString("ip");
        TestServer.get(admin, "/r/api_manager/set_attribute/" + key + "/clientIp/" + ip + "/true");
        assertEquals("success", json(TestServer.get(outside, "/r/api/" + key + "?action=DOC_LIST")).getString("status"));
    }

    /** A user made through the USER api; with the roles given it can sign in and write. */
    private static HttpClient newUser(HttpClient admin, String userId, String roles) throws Exception {
        // Each call makes a fresh USER key acting as the admin, so callers need no key of their
        // own.
        String key = newApi(admin, "USER", TestServer.ADMIN_ID);
        // roles is spliced into a JSON array as it stands, so callers pass names already quoted,
        // such as "WRITER". The password set here is the one signIn uses below.
        JsonObject made = json(TestServer.post(TestServer.client(), "/r/api/" + key, "{\"action\":\"USER_CREATE\",\"userId\":\""
                + userId + "\",\"name\":\"" + userId + "\",\"email\":\"" + userId + "@example.com\",\"password\":\"Pass-word-12\","
                + "\"roles\":[" + roles + "]}"));
        assertEquals("success", made.getString("status"), made.render());
        return TestServer.signIn(userId, "Pass-word-12");
    }

    @Test
    void apiCallerMustBeAnAdmin() throws Exception {
        HttpClient admin = TestServer.admin();
        HttpClient writer = newUser(admin, "restwriter", "\"WRITER\"");
        // A WRITER-only user cannot save Api records and gets 401.
        assertEquals(401, TestServer.post(writer, "/r/api_manager/save", "{\"name\":\"x\",\"type\":\"DOC\"}").statusCode());
        // The key itself is valid, but it acts as restwriter, who is not an admin, so every call
        // answers CALLER_IS_NOT_ADMIN.
        String key = newApi(admin, "DOC", "restwriter");
        assertTrue(TestServer.get(TestServer.client(), "/r/api/" + key + "?action=DOC_LIST").body()
                .contains("CALLER_IS_NOT_ADMIN"));
    }

    @Test
    void userRemovedThroughTheApiCanBeMadeAgain() throws Exception {
        HttpClient admin = TestServer.admin();
        newUser(admin, "restagain", "\"WRITER\"");
        // A separate USER key does the removal; newUser's own key is not returned.
        String key = newApi(admin, "USER", TestServer.ADMIN_ID);
        JsonObject removed = json(TestServer.post(TestServer.client(), "/r/api/" + key,
                "{\"action\":\"USER_REMOVE\",\"userId\":\"restagain\"}"));
        assertEquals("success", removed.getString("status"), removed.render());
        // newUser asserts success, so making the same userId again passes only if the removal
        // freed it.
        newUser(admin, "restagain", "\"WRITER\"");
    }

    private static HttpResponse<String> mcp(String apiKey, String body) throws Exception {
        // Each request goes from a new client with no sign-in, so the bearer key is the only
        // credential. The raw response is returned so callers can check status codes as well as
        // bodies.
        return TestServer.client().send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/mcp")))
                .header("Authorization", "Bearer " + apiKey).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** tools/call of one MCP tool; gives the tool's own JSON result (the text content). */
    private static JsonObject tool(String apiKey, String name, String arguments) throws Exception {
        // The call is wrapped in a tools/call envelope with the fixed id "t". arguments is spliced
        // in as raw JSON.
        JsonObject reply = json(mcp(apiKey, "{\"jsonrpc\":\"2.0\",\"id\":\"t\",\"method\":\"tools/call\","
                + "\"params\":{\"name\":\"" + name + "\",\"arguments\":" + arguments + "}}"));
        // A reply without result is a JSON-RPC error; on failure the whole reply is shown.
        assertTrue(reply.getObject("result") != null, reply.render());
        // The tool's answer is a JSON string in the first content item's text field, so it is
        // parsed a second time.
        return new JsonParser(reply.getObject("result").getArray("content").getObject(0).getString("text")).parseObject();
    }

    @Test
    void mcpServerListsAndCallsTools() throws Exception {
        HttpClient admin = TestServer.admin();
        // The MCP role is needed for /r/api_key/create;
        // mcpRefusesUnknownKeysAndUsersWithoutTheRole shows the 401 without it.
        HttpClient agent = newUser(admin, "restagent", "\"WRITER\",\"MCP\"");
        // The book is saved through the agent's own session, and get_documents below lists it for
        // the agent's key with no Api grant.
        String bookId = json(TestServer.post(agent, "/r/book/save",
                "{\"type\":\"BOOK\",\"title\":\"Agent Notes\",\"locale\":\"en\"}")).getString("id");
        // create returns the plain key, and has_key answers the bare text true afterwards.
        String apiKey = json(TestServer.get(agent, "/r/api_key/create")).getString("apiKey");
        assertEquals("true", TestServer.get(agent, "/r/api_key/has_key").body());

        // The initialize reply must carry the protocol version the server announces.
        JsonObject init = json(mcp(apiKey, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{}}"));
        assertEquals("2024-11-05", init.getObject("result").getString("protocolVersion"), init.render());
        // A notification has no id, so the server answers 202 with no JSON-RPC reply.
        assertEquals(202, mcp(apiKey, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}").statusCode());
        String tools = mcp(apiKey, "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}").body();
        assertTrue(tools.contains("\"get_documents\"") && tools.contains("inputSchema"), tools);
        String docs = tool(apiKey, "get_documents", "{}").render();
        assertTrue(docs.contains(bookId) && docs.contains("Agent Notes"), docs);

        // The chapter is added after get_documents, and get_document must see it.
        TestServer.post(agent, "/r/chapter/save/" + bookId, "{\"title\":\"Log\",\"type\":\"CHAPTER\"}");
        JsonObject doc = tool(apiKey, "get_document", "{\"docId\":\"" + bookId + "\"}");
        assertTrue(doc.render().contains("Log"), doc.render());
        // The regex keeps the id that sits right before "title":"Log" in the rendered JSON, so it
        // depends on render writing id first with no spaces. (?s) lets .* cross newlines; with no
        // match, replaceAll returns the whole text unchanged.
        String chapterId = doc.render().replaceAll("(?s).*\"id\":\"([^\"]+)\",\"title\":\"Log\".*", "$1");
        // The doubled backslashes give \n escapes in the JSON, so the markdown is a heading
        // followed by a paragraph.
        JsonObject added = tool(apiKey, "insert_markdown_elements",
                "{\"chapterId\":\"" + chapterId + "\",\"markdown\":\"## Setup\\n\\nAgents write here.\"}");
        assertTrue(added.isTrue("success"), added.render());
        assertTrue(tool(apiKey, "get_chapter", "{\"chapterId\":\"" + chapterId + "\"}").render()
                .contains("Agents write here."));
        // The REST api reads the same chapter back, rendered.
        String key = newApi(admin, "DOC", TestServer.ADMIN_ID);
        // The DOC key gets this book granted so the REST calls below can read the chapter written
        // through MCP.
        TestServer.get(admin, "/r/api_manager/set_attribute/" + key + "/doc/" + bookId + "/true");
        String content = TestServer.get(TestServer.client(), "/r/api/" + key + "?action=DOC_CHAPTER_CONTENT&chapterId=" + chapterId).body();
        assertTrue(content.contains("Agents write here.") && content.contains("\"success\""), content);
        // DOC_CHAPTER_HEADING returns only the heading Setup, without the paragraph text.
        String headings = TestServer.get(TestServer.client(), "/r/api/" + key + "?action=DOC_CHAPTER_HEADING&chapterId=" + chapterId).body();
        assertTrue(headings.contains("Setup") && !headings.contains("Agents write"), headings);

        String channel = json(TestServer.post(agent, "/r/channel/save",
                "{\"name\":\"Agent desk\",\"type\":\"WORK\",\"locale\":\"en\"}")).getString("id");
        // The description is markdown; create_task returns the new task's id.
        String task = tool(apiKey, "create_task", "{\"channelId\":\"" + channel + "\",\"title\":\"Review the log\","
                + "\"description\":\"Check **every** entry.\"}").getString("id");
        String read = TestServer.get(agent, "/r/task/get_view/" + task).body();
        // The view shows the markdown bold turned into a <b> tag; the assertion matches only the
        // opening of its closing tag.
        assertTrue(read.contains("Review the log") && read.contains("<b>every<"), read);
    }

    @Test
    void mcpRefusesUnknownKeysAndUsersWithoutTheRole() throws Exception {
        // Even ping, which takes no params, is refused for an invented bearer key.
        assertTrue(mcp("made-up", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}").body().contains("UNKNOWN_API_KEY"));
        HttpClient writer = newUser(TestServer.admin(), "restnomcp", "\"WRITER\"");
        // A user without the MCP role cannot create a key.
        assertEquals(401, TestServer.get(writer, "/r/api_key/create").statusCode());
    }

    @Test
    void taskDeskCreatesAnswersAndUpdatesTasks() throws Exception {
        HttpClient admin = TestServer.admin();
        String channel = json(TestServer.post(admin, "/r/channel/save",
                "{\"name\":\"Desk\",\"type\":\"WORK\",\"locale\":\"en\"}")).getString("id");
        // The description is stored as given HTML; the task id is reused by the calls below.
        String task = json(TestServer.post(admin, "/r/task/save", "{\"type\":\"TASK\",\"channel\":\"" + channel
                + "\",\"title\":\"Fix the index\",\"description\":\"<p>It is broken.</p>\"}")).getString("id");
        assertEquals("Fix the index", json(TestServer.get(admin, "/r/task/get/" + task)).getString("title"));
        // The answer is attached to the task through the path id.
        JsonObject answer = json(TestServer.post(admin, "/r/answer/create/" + task, "{\"description\":\"<p>Rebuilt.</p>\"}"));
        assertTrue(answer.render().contains("Rebuilt."), answer.render());
        // update returns the changed task, so its title can be checked at once.
        assertEquals("Index fixed", json(TestServer.post(admin, "/r/task/update/" + task,
                "{\"title\":\"Index fixed\",\"description\":\"<p>Done.</p>\"}")).getString("title"));
        String view = TestServer.get(admin, "/r/task/get_view/" + task).body();
        // The view holds both the new title and the answer, so answers survive a task update.
        assertTrue(view.contains("Index fixed") && view.contains("Rebuilt."), view);
        // Removal is refused while the task has an answer; the error code is in the body.
        assertTrue(TestServer.post(admin, "/r/task/remove/" + task, "{}").body().contains("CANNOT_DELETE_TASK_WITH_ANSWERS"));
    }

    @Test
    void taskDeskKeepsTypesAndOutsiders() throws Exception {
        HttpClient admin = TestServer.admin();
        String channel = json(TestServer.post(admin, "/r/channel/save",
                "{\"name\":\"Private desk\",\"type\":\"WORK\",\"locale\":\"en\"}")).getString("id");
        // Type QA is refused in this WORK channel with ILLEGAL_STATE.
        assertTrue(TestServer.post(admin, "/r/task/save", "{\"type\":\"QA\",\"channel\":\"" + channel
                + "\",\"title\":\"A question\"}").body().contains("ILLEGAL_STATE"));
        String task = json(TestServer.post(admin, "/r/task/save", "{\"type\":\"TASK\",\"channel\":\"" + channel
                + "\",\"title\":\"Secret\"}")).getString("id");
        HttpClient outsider = newUser(admin, "restoutsider", "\"WRITER\"");
        // The outsider has WRITER but no tie to this channel, so both reading and removing give
        // 401.
        assertEquals(401, TestServer.get(outsider, "/r/task/get/" + task).statusCode());
        assertEquals(401, TestServer.post(outsider, "/r/task/remove/" + task, "{}").statusCode());
        // With no answers, the admin's removal succeeds, and the task then reads as 404.
        assertEquals(200, TestServer.post(admin, "/r/task/remove/" + task, "{}").statusCode());
        assertEquals(404, TestServer.get(admin, "/r/task/get/" + task).statusCode());
    }

    @Test
    void libraryListsItsDocumentsToVisitors() throws Exception {
        HttpClient admin = TestServer.admin();
        String lib = json(TestServer.post(admin, "/r/library/save", "{\"name\":\"Help Portal\",\"locale\":\"en\"}")).getString("id");
        String bookId = json(TestServer.post(admin, "/r/book/save",
                "{\"type\":\"BOOK\",\"title\":\"Portal Guide\",\"locale\":\"en\"}")).getString("id");
        // The final true adds the book to the library's search set.
        assertEquals(200, TestServer.get(admin, "/r/library/add_document_for_search/" + lib + "/" + bookId + "/true").statusCode());
        // A visitor with no sign-in can list the library's documents while public access is on.
        String docs = TestServer.get(TestServer.client(), "/r/library/get_documents/" + lib).body();
        assertTrue(docs.contains(bookId) && docs.contains("Portal Guide"), docs);
        HttpResponse<String> page = TestServer.get(TestServer.client(), "/r/library_search/" + lib);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("Help Portal"), page.body());

        // Saving with the existing id updates the library in place; disableAccessOfPublic turns
        // visitors away.
        TestServer.post(admin, "/r/library/save", "{\"id\":\"" + lib + "\",\"name\":\"Help Portal\",\"locale\":\"en\",\"disableAccessOfPublic\":true}");
        assertEquals(401, TestServer.get(TestServer.client(), "/r/library/get_documents/" + lib).statusCode());
    }

    /** A stored key hash, a doc the api is not granted and a forwarding header each reach nothing beyond the caller's own. */
    @Test
    void apiKeysDocsAndClientAddressesStayOwn() throws Exception {
        HttpClient admin = TestServer.admin();
        String granted = json(TestServer.post(admin, "/r/book/save",
                "{\"type\":\"BOOK\",\"title\":\"e24 Granted\",\"locale\":\"en\"}")).getString("id");
        String other = json(TestServer.post(admin, "/r/book/save",
                "{\"type\":\"BOOK\",\"title\":\"e24 Other\",\"locale\":\"en\"}")).getString("id");
        TestServer.ok(TestServer.post(admin, "/r/todo/create/" + granted, "{\"description\":\"e24 shared task\"}"));
        String privateTask = json(TestServer.post(admin, "/r/todo/create/" + other, "{\"description\":\"e24 private task\"}")).getString("id");
        // The EVENT key acts as the admin but is granted only the first book.
        String key = newApi(admin, "EVENT", TestServer.ADMIN_ID);
        TestServer.get(admin, "/r/api_manager/set_attribute/" + key + "/doc/" + granted + "/true");
        HttpClient outside = TestServer.client();
        String own = TestServer.get(outside, "/r/api/" + key + "?action=DOC_TASK_LIST&docId=" + granted).body();
        assertTrue(own.contains("e24 shared task"), own);
        // Asking for the other book is refused, and none of its tasks leak into the reply.
        String foreign = TestServer.get(outside, "/r/api/" + key + "?action=DOC_TASK_LIST&docId=" + other).body();
        assertTrue(foreign.contains("API_HAS_NOT_DOC") && !foreign.contains("e24 private task"), foreign);
        // Without docId, the list covers only the granted book.
        String all = TestServer.get(outside, "/r/api/" + key + "?action=DOC_TASK_LIST").body();
        assertTrue(all.contains("e24 shared task") && !all.contains("e24 private task"), all);
        // The task is named by id alone, yet the update is still refused because its book is not
        // granted.
        String approved = TestServer.post(outside, "/r/api/" + key, "{\"action\":\"DOC_TASK_STATUS_UPDATE\",\"taskId\":\""
                + privateTask + "\",\"status\":\"APPROVED\"}").body();
        assertTrue(approved.contains("API_HAS_NOT_DOC"), approved);

        // After a reload (a restart or another node's refresh) only the plain key signs in, not its stored hash.
        HttpClient agent = newUser(admin, "e24agent", "\"WRITER\",\"MCP\"");
        String apiKey = json(TestServer.get(agent, "/r/api_key/create")).getString("apiKey");
        String storedHash;
        // The direct calls into ApiKeyManager and Users run inside an open RequestContext, which
        // is closed in finally even if the lookup throws.
        RequestContext.open();
        try {
            ApiKeyManager.INSTANCE.reload();
            // R_API_KEY holds the stored form of the key, which is not the plain key the agent was
            // given.
            storedHash = Users.findByUserid("e24agent").getStringAttribute("R_API_KEY");
        } finally {
            RequestContext.close();
        }
        String ping = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
        // The plain key still answers ping after the reload, while the stored value sent as a key
        // is refused.
        assertTrue(mcp(apiKey, ping).body().contains("\"result\""));
        assertTrue(mcp(storedHash, ping).body().contains("UNKNOWN_API_KEY"));

        // Without a trusted proxy the client's address is the connection's, whatever forwarding header it sends.
        String direct = json(TestServer.get(outside, "/r/api/client_ip")).getString("ip");
        // The forwarding header goes on a request over the same client; the reported address must
        // match the one seen without it.
        HttpResponse<String> forwarded = outside.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/api/client_ip")))
                .header("X-Forwarded-For", "192.0.2.24").GET().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(direct, json(forwarded).getString("ip"));
    }

    /** A removed external system leaves no access to it, not even to the admin who removed it. */
    @Test
    void removedExternalSystemKeepsNoAccess() throws Exception {
        HttpClient admin = TestServer.admin();
        String id = json(TestServer.post(admin, "/r/external_system_manager/save", "{\"type\":\"API\",\"sysid\":\"wiki\","
                + "\"name\":\"Wiki\",\"api_item_url\":\"http://127.0.0.1:9/items\"}")).getString("id");
        // Before removal the admin can read the system's access record.
        assertEquals(200, TestServer.get(admin, "/r/access/get/EXTERNAL_SYSTEM/" + id).statusCode());
        assertEquals(200, TestServer.post(admin, "/r/external_system_manager/remove/" + id, "{}").statusCode());
        // After removal the same admin read gives 401.
        assertEquals(401, TestServer.get(admin, "/r/access/get/EXTERNAL_SYSTEM/" + id).statusCode());
    }

    /** A raw HTML table in markdown keeps its table tags but not its other markup, as every other block; a pipe table still renders. */
    @Test
    void rawTableInMarkdownIsMadeSafe() throws Exception {
        HttpClient admin = TestServer.admin();
        // Project, runner and work are saved in this order because each save needs the id from the
        // one before.
        String project = json(TestServer.post(admin, "/r/agent_project/save", "{\"name\":\"e24 agents\"}")).getString("id");
        String runner = json(TestServer.post(admin, "/r/agent_runner/save",
                "{\"projectId\":\"" + project + "\",\"name\":\"e24 runner\"}")).getString("id");
        String work = json(TestServer.post(admin, "/r/agent_work/save", "{\"projectId\":\"" + project + "\",\"agentRunnerId\":\""
                + runner + "\",\"type\":\"INSTRUCTION\",\"name\":\"e24 work\",\"instruction\":\"Report\"}")).getString("id");
        HttpClient agent = newUser(admin, "e24writer", "\"WRITER\",\"MCP\"");
        String apiKey = json(TestServer.get(agent, "/r/api_key/create")).getString("apiKey");
        // The tool stores the raw table after cleaning it. class and colspan stay, the <u> tag is
        // dropped, a tbody is inserted, and the cell text is wrapped in p.
        String raw = tool(apiKey, "create_agent_work_log", "{\"agentWorkId\":\"" + work + "\",\"content\":"
                + "\"<table class=\\\"grid\\\"><tr><td colspan=\\\"2\\\">e24 <u>merged</u></td></tr></table>\"}")
                .getObject("log").getString("content");
        assertEquals("<table class=\"grid\"><tbody><tr><td colspan=\"2\"><p>e24 merged</p></td></tr></tbody></table>", raw);
        // A pipe table becomes a table with a thead, and its bold cell becomes strong.
        String pipe = tool(apiKey, "create_agent_work_log", "{\"agentWorkId\":\"" + work + "\",\"content\":"
                + "\"| A | B |\\n|---|---|\\n| e24 | **two** |\"}").getObject("log").getString("content");
        assertTrue(pipe.startsWith("<table><thead>") && pipe.contains("<strong>two</strong>"), pipe);
    }
}
