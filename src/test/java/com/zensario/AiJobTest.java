/*
 * Drives the AI endpoints end to end over HTTP as the admin and as anonymous clients, with the url
 * of every saved provider pointed at an AiProviderStub started once for the class. The helpers
 * build on one another: providerAndModel saves a provider and a custom model, assistant saves an
 * assistant on a model, and chatbotParts embeds a one-paragraph book into a vector store that
 * chatbot attaches to each new chatbot. The static chatModel and store fields carry that setup
 * across tests, and stub.prompts lets tests check which text reached the provider. DocumentJobTest
 * ids are used as book, chapter and element in that order.
 */
package com.zensario;

import static com.zensario.TestServer.awaitWork;
import static com.zensario.TestServer.json;
import static com.zensario.TestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import stubs.AiProviderStub;

/** AI jobs, with an Ollama provider pointed at a local stand-in (stubs.AiProviderStub). */
@Order(7)
class AiJobTest {
    /**
     * Shared by every test and helper: url() is the base each saved provider points at, and
     * prompts is what the assertions search.
     */
    private static AiProviderStub stub;

    /**
     * Runs once before any test, so every provider saved later has a running url to call.
     */
    @BeforeAll
    static void start() throws Exception {
        stub = new AiProviderStub();
    }

    /**
     * Runs after the last test of the class and stops the server.
     */
    @AfterAll
    static void stop() {
        stub.stop();
    }

    /** Saves an Ollama provider at the stub and one custom model of it; returns {provider, model}. */
    private static String[] providerAndModel(HttpClient admin, String name, boolean embedder) throws Exception {
        // The saved url is stub.url() plus a trailing slash, and the apiKey "k" is a fixed value
        // that no test checks.
        JsonObject provider = json(TestServer.post(admin, "/r/ai_provider/save", "{\"name\":\"" + name
                + "\",\"type\":\"OLLAMA\",\"apiKey\":\"k\",\"url\":\"" + stub.url() + "/\"}"));
        // create_custom takes the provider id in its path; isEmbedder true gives a model for
        // embedding, which the later tests show cannot answer a test prompt.
        JsonObject model = json(TestServer.post(admin, "/r/ai_model/create_custom/" + provider.getString("id"),
                "{\"name\":\"" + name + "-model\",\"isEmbedder\":" + embedder + "}"));
        // Index 0 is the provider id and index 1 the model id, and callers pick them by index.
        return new String[] {provider.getString("id"), model.getString("id")};
    }

    /**
     * Saves a provider and model, checks that the provider is listed, sends a test prompt, and
     * expects the prompt text back in content and the answer's logId in today's usage log.
     */
    @Test
    void providerModelAnswersTestPromptAndIsLogged() throws Exception {
        HttpClient admin = TestServer.admin();
        String[] ids = providerAndModel(admin, "stub-a", false);
        HttpResponse<String> list = TestServer.get(admin, "/r/ai_provider/load");
        assertTrue(list.body().contains("stub-a"), list.body());
        JsonObject answer = json(TestServer.post(admin, "/r/ai_model/test/" + ids[1],
                "{\"prompt\":\"What colour is the sky over Lisbon\"}"));
        assertTrue(answer.getString("content").contains("What colour is the sky over Lisbon"), answer.render());
        // LocalDate.now() prints as an ISO date, the form the usage endpoint takes in its path.
        String log = TestServer.get(admin, "/r/ai_usage/get/" + LocalDate.now()).body();
        assertTrue(log.contains(answer.getString("logId")), log);
    }

    /** Embeds the book with the model and waits for the work; returns the finished work JSON. */
    private static String embed(HttpClient admin, String bookId, String modelId) throws Exception {
        // The embed response is passed through ok, and its body goes to awaitWork, which waits for
        // the job and returns the finished work JSON that callers read vectorStore.id from.
        return awaitWork(admin, ok(TestServer.get(admin, "/r/vector_store/embed/" + bookId + "/" + modelId)));
    }

    /**
     * Filled by chatbotParts and shared by every chatbot test.
     */
    private static String chatModel, store;

    /** A chat model and a vector store of a one-paragraph book, both at the stub, made once. */
    private static synchronized void chatbotParts(HttpClient admin) throws Exception {
        // synchronized plus this check runs the setup at most once, and because store is set last,
        // a setup that throws leaves store null and the next caller tries again.
        if (store != null) return;
        String[] chat = providerAndModel(admin, "stub-chat", false);
        // The embedder is a second custom model on the same provider as the chat model, so both
        // calls go to the same stub url.
        String embedder = json(TestServer.post(admin, "/r/ai_model/create_custom/" + chat[0],
                "{\"name\":\"stub-embed\",\"isEmbedder\":true}")).getString("id");
        // book[0] is the book that gets embedded and book[1] the chapter whose stored vectors are
        // read back below.
        String[] book = DocumentJobTest.chapterWith(admin, "Bees", "<p>Honey bees dance to tell the hive where flowers grow.</p>");
        String work = embed(admin, book[0], embedder);
        // The finished work must report the vector store it built, and the chapter's stored text
        // must hold the paragraph.
        assertTrue(work.contains("vectorStore"), work);
        String stored = TestServer.get(admin, "/r/vector_store/get/" + book[1]).body();
        assertTrue(stored.contains("Honey bees"), stored);
        // chatModel is assigned before store, so a non-null store means both fields are ready.
        chatModel = chat[1];
        store = new JsonParser(work).parseObject().getObject("vectorStore").getString("id");
    }

    /**
     * Each call saves a new CHATBOT assistant on the shared chat model and attaches the shared
     * store. It then switches on each named option by posting {"option":true}, and every option
     * change must answer 200.
     */
    private static String chatbot(HttpClient admin, String... options) throws Exception {
        chatbotParts(admin);
        String id = assistant(admin, "CHATBOT", chatModel);
        json(TestServer.get(admin, "/r/ai_assistant/add_vector_store/" + id + "/" + store));
        for (String option : options)
            assertEquals(200, TestServer.post(admin, "/r/ai_assistant/change_option/" + id, "{\"" + option + "\":true}").statusCode());
        return id;
    }

    /**
     * search returns matching passages under contents, and answer is sent those contents back. The
     * stub's prompts must hold both the question and the passage text, and the answer's logId must
     * be among the logs of session s-bees.
     */
    @Test
    void chatbotFindsPassageInBookAndAnswersFromIt() throws Exception {
        HttpClient admin = TestServer.admin();
        String assistant = chatbot(admin);
        JsonObject found = json(TestServer.post(admin, "/r/chatbot/search/" + assistant,
                "{\"prompt\":\"Why do honey bees dance?\",\"sessionId\":\"s-bees\"}"));
        assertTrue(found.render().contains("Honey bees dance"), found.render());
        JsonObject answer = json(TestServer.post(admin, "/r/chatbot/answer/" + assistant,
                "{\"prompt\":\"Why do honey bees dance?\",\"sessionId\":\"s-bees\",\"contents\":"
                + found.getArray("contents").render() + "}"));
        // Markdown starting with Echo shows that the reply text came back from the stub.
        assertTrue(answer.getString("markdown").startsWith("Echo"), answer.render());
        assertTrue(stub.prompts.stream().anyMatch(p -> p.contains("Why do honey bees dance?") && p.contains("where flowers grow")),
                stub.prompts.toString());
        String logs = TestServer.get(admin, "/r/ai_usage/get_by_session/s-bees").body();
        assertTrue(logs.contains(answer.getString("logId")), logs);
    }

    /**
     * A new chatbot starts closed: anonymous search gets 401 and the chatbot is not listed. Once
     * opened is set, the anonymous client can list it, search, get an answer and rate it. A second
     * rating of the same log gets 400.
     */
    @Test
    void chatbotIsClosedToAnonymousUntilOpenedAndTakesFeedback() throws Exception {
        HttpClient admin = TestServer.admin(), anonymous = TestServer.client();
        String assistant = chatbot(admin);
        String ask = "{\"prompt\":\"Where do flowers grow?\",\"sessionId\":\"s-open\"}";
        assertEquals(401, TestServer.post(anonymous, "/r/chatbot/search/" + assistant, ask).statusCode());
        assertTrue(!TestServer.get(anonymous, "/r/ai/get_assistants/CHATBOT").body().contains(assistant));
        TestServer.post(admin, "/r/ai_assistant/change_option/" + assistant, "{\"opened\":true}");
        HttpResponse<String> listed = TestServer.get(anonymous, "/r/ai/get_assistants/CHATBOT");
        assertTrue(listed.body().contains(assistant), listed.statusCode() + listed.body());
        JsonObject found = json(TestServer.post(anonymous, "/r/chatbot/search/" + assistant, ask));
        JsonObject answer = json(TestServer.post(anonymous, "/r/chatbot/answer/" + assistant,
                "{\"prompt\":\"Where do flowers grow?\",\"sessionId\":\"s-open\",\"contents\":" + found.getArray("contents").render() + "}"));
        String logId = answer.getString("logId");
        assertEquals(200, TestServer.get(anonymous, "/r/chatbot/feedback/" + logId + "/VERY_HELPFUL").statusCode());
        // The rating shows up in that session's usage logs, which only the admin reads.
        assertTrue(TestServer.get(admin, "/r/ai_usage/get_by_session/s-open").body().contains("VERY_HELPFUL"));
        assertEquals(400, TestServer.get(anonymous, "/r/chatbot/feedback/" + logId + "/SOMEWHAT_HELPFUL").statusCode());
    }

    /**
     * Uses its own provider and an embedder whose name contains a colon, and checks that search
     * still finds the passage embedded with it.
     */
    @Test
    void chatbotFindsPassageEmbeddedByAModelWithColonInItsName() throws Exception {
        HttpClient admin = TestServer.admin();
        String[] chat = providerAndModel(admin, "stub-tagged", false);
        String embedder = json(TestServer.post(admin, "/r/ai_model/create_custom/" + chat[0],
                "{\"name\":\"stub-embed:latest\",\"isEmbedder\":true}")).getString("id");
        String[] book = DocumentJobTest.chapterWith(admin, "Ants", "<p>Worker ants lay scent trails to food.</p>");
        String work = embed(admin, book[0], embedder);
        String id = assistant(admin, "CHATBOT", chat[1]);
        json(TestServer.get(admin, "/r/ai_assistant/add_vector_store/" + id + "/"
                + new JsonParser(work).parseObject().getObject("vectorStore").getString("id")));
        JsonObject found = json(TestServer.post(admin, "/r/chatbot/search/" + id,
                "{\"prompt\":\"How do ants find food?\",\"sessionId\":\"s-ants\"}"));
        assertTrue(found.render().contains("scent trails"), found.render());
    }

    /**
     * Turns on every retrieval option, and checks that clarify still answers and that the stub
     * received both the question-expansion prompt and the reviewer prompt, each carrying the
     * question's wording.
     */
    @Test
    void chatbotWithExpansionRerankAndSelfCorrectionStillAnswers() throws Exception {
        HttpClient admin = TestServer.admin();
        String assistant = chatbot(admin, "useMultiQuery", "useHyde", "useRerank", "useRrf", "useSelfCorrection", "useToolUse");
        JsonObject found = json(TestServer.post(admin, "/r/chatbot/search/" + assistant,
                "{\"prompt\":\"How does a hive learn where flowers are?\",\"sessionId\":\"s-x\"}"));
        assertTrue(found.render().contains("Honey bees dance"), found.render());
        // clarify takes the original prompt plus a clarification and the same session id.
        JsonObject answer = json(TestServer.post(admin, "/r/chatbot/clarify/" + assistant,
                "{\"prompt\":\"How does a hive learn where flowers are?\",\"clarification\":\"bees\",\"sessionId\":\"s-x\"}"));
        assertTrue(answer.getString("markdown").contains("Echo"), answer.render());
        for (String step : new String[] {"Expand a user question", "response quality reviewer"})
            assertTrue(stub.prompts.stream().anyMatch(p -> p.contains(step) && p.contains("where flowers are")), step);
    }

    /**
     * Saves an ACTIVE assistant of the given type on the model, named from the type plus helper
     * (CHATBOT gives "CHATBOT helper", which the page test looks for), and returns its id.
     */
    private static String assistant(HttpClient admin, String type, String model) throws Exception {
        return json(TestServer.post(admin, "/r/ai_assistant/save", "{\"name\":\"" + type + " helper\",\"type\":\"" + type
                + "\",\"status\":\"ACTIVE\",\"model\":\"" + model + "\"}")).getString("id");
    }

    /**
     * Covers AUTHOR, ICON_SUGGESTER and SPELL_CHECKER assistants that share one model, and checks
     * that a tool refuses an assistant of another type.
     */
    @Test
    void writerToolsUseTheirAssistantsAnswer() throws Exception {
        HttpClient admin = TestServer.admin();
        String model = providerAndModel(admin, "stub-tools", false)[1];
        String author = assistant(admin, "AUTHOR", model);
        String[] guide = DocumentJobTest.chapterWith(admin, "House style", "<p>Use short sentences and plain words.</p>");
        // The style guide is the chapter guide[1], set by id on the author assistant before it
        // writes.
        assertEquals(200, TestServer.get(admin, "/r/ai_assistant/set_style_guide/" + author + "/" + guide[1]).statusCode());
        // The prompt repeats ponds, so the heading written from it has a doubled word for the
        // spell check at the end to mark.
        String article = TestServer.post(admin, "/r/author/write/" + author, "{\"prompt\":\"Garden ponds ponds\",\"locale\":\"en\"}").body();
        assertTrue(article.contains("Garden ponds") && article.contains("\"type\""), article);
        // The style guide text must reach the provider together with the prompt.
        assertTrue(stub.prompts.stream().anyMatch(p -> p.contains("Garden ponds") && p.contains("Use short sentences")), stub.prompts.toString());
        // add posts the written elements with the guide's element guide[2] as target, and its
        // reply carries the new elements' ids, which are read below.
        String added = DocumentJobTest.editorPost(admin, guide[1], "/r/author/add/" + guide[1], "{\"target\":\"" + guide[2] + "\",\"elements\":"
                + new JsonParser(article).parseArray().render() + "}").body();
        String icons = TestServer.post(admin, "/r/icon/suggest/" + assistant(admin, "ICON_SUGGESTER", model), "{\"prompt\":\"Home Search\"}").body();
        // Icon names come back as a JSON array, lower-cased and in the prompt's word order.
        assertEquals("[\"home\",\"search\"]", icons);
        String checker = assistant(admin, "SPELL_CHECKER", model);
        String[] typo = DocumentJobTest.chapterWith(admin, "Typo", "<p>I saw the the cat</p>");
        JsonObject fixed = json(DocumentJobTest.editorPost(admin, typo[1], "/r/spell_check/check/" + checker + "/" + typo[2] + "/spell_check", null));
        // The doubled the is marked by wrapping the second one in del.
        assertTrue(fixed.getString("content").contains("the <del>the</del>"), fixed.render());
        String[] ok = DocumentJobTest.chapterWith(admin, "Clean", "<p>A clean line</p>");
        String clean = DocumentJobTest.editorPost(admin, ok[1], "/r/spell_check/check/" + checker + "/" + ok[2] + "/spell_check", null).body();
        // A line without errors returns neither a del mark nor the line's own text.
        assertTrue(!clean.contains("<del>") && !clean.contains("A clean line"), clean);
        // The generated heading was stored in the chapter, so it can be checked like any element.
        String heading = added.substring(added.indexOf("id=\\\"") + 5, added.indexOf("\\\"", added.indexOf("id=\\\"") + 5));
        String checked = json(DocumentJobTest.editorPost(admin, guide[1], "/r/spell_check/check/" + checker + "/" + heading + "/spell_check", null)).getString("content");
        // The third argument prints the add reply if the check fails.
        assertEquals("Garden ponds <del>ponds</del>", checked, added);
        // An assistant of another type is refused.
        assertEquals(400, TestServer.post(admin, "/r/icon/suggest/" + author, "{\"prompt\":\"x\"}").statusCode());
    }

    /**
     * While an assistant uses the model, removing the model or its provider answers
     * AI_MODEL_IN_USE and the provider stays listed; a test prompt sent to an embedder model gets
     * 400.
     */
    @Test
    void inUseProviderAndModelAreKeptAndEmbeddersCannotBeTested() throws Exception {
        HttpClient admin = TestServer.admin();
        String[] ids = providerAndModel(admin, "stub-kept", false);
        assistant(admin, "AUTHOR", ids[1]);
        assertTrue(TestServer.get(admin, "/r/ai_provider/remove/" + ids[0]).body().contains("AI_MODEL_IN_USE"));
        assertTrue(TestServer.get(admin, "/r/ai_model/remove/" + ids[1]).body().contains("AI_MODEL_IN_USE"));
        assertTrue(TestServer.get(admin, "/r/ai_provider/load").body().contains("stub-kept"));
        String embedder = providerAndModel(admin, "stub-vec", true)[1];
        assertEquals(400, TestServer.post(admin, "/r/ai_model/test/" + embedder, "{\"prompt\":\"hi\"}").statusCode());
    }

    /**
     * Embedding the same book with the same model a second time answers ALREADY_ADDED. A chatbot
     * built on another embedding model refuses the store. After the element is edited,
     * update_embed must replace the old text rather than add to it, and the usage log must show an
     * embeddings sync.
     */
    @Test
    void vectorStoreResyncTakesEditedTextAndIsNotBuiltTwiceOrMixed() throws Exception {
        HttpClient admin = TestServer.admin();
        String embedder = providerAndModel(admin, "stub-sync", true)[1];
        String[] ants = DocumentJobTest.chapterWith(admin, "Ants", "<p>Ants farm aphids for honeydew.</p>");
        String store = new JsonParser(embed(admin, ants[0], embedder)).parseObject().getObject("vectorStore").getString("id");
        assertTrue(TestServer.get(admin, "/r/vector_store/embed/" + ants[0] + "/" + embedder).body().contains("ALREADY_ADDED"));
        // A chatbot compares vectors of one embedding model only.
        assertTrue(TestServer.get(admin, "/r/ai_assistant/add_vector_store/" + chatbot(admin) + "/" + store).body().contains("EMBEDDING_MODEL_MISMATCH"));
        // Editing the chapter's only element, ants[2], is what makes the store's text out of date.
        assertEquals(200, DocumentJobTest.editorPost(admin, ants[1], "/r/editor_text/save/" + ants[1], "{\"id\":\"" + ants[2]
                + "\",\"type\":\"NORMAL\",\"content\":\"<p>Ants guard aphids on leaves.</p>\"}").statusCode());
        awaitWork(admin, ok(TestServer.get(admin, "/r/vector_store/update_embed/" + store)));
        String stored = TestServer.get(admin, "/r/vector_store/get/" + ants[1]).body();
        assertTrue(stored.contains("guard aphids") && !stored.contains("farm aphids"), stored);
        String logs = TestServer.get(admin, "/r/ai_usage/get/" + LocalDate.now()).body();
        // The log is lower-cased and its underscores turned into spaces, so both EMBEDDINGS_SYNC
        // and a spaced label match.
        assertTrue(logs.toLowerCase().replace('_', ' ').contains("embeddings sync"), logs);
    }

    /**
     * test and evaluate both return the matching passage to the admin, and an anonymous client
     * gets 401 from test.
     */
    @Test
    void adminRetrievalDiagnosticsShowTheMatchingPassage() throws Exception {
        HttpClient admin = TestServer.admin();
        String assistant = chatbot(admin);
        String ask = "{\"prompt\":\"bees dance\",\"history\":[]}";
        assertTrue(json(TestServer.post(admin, "/r/chatbot/test/" + assistant, ask)).render().contains("Honey bees dance"));
        assertTrue(json(TestServer.post(admin, "/r/chatbot/evaluate/" + assistant, ask)).render().contains("Honey bees dance"));
        assertEquals(401, TestServer.post(TestServer.client(), "/r/chatbot/test/" + assistant, ask).statusCode());
    }

    /**
     * The admin opens the chatbot page and sees the assistant's name, an anonymous client does
     * not, and keyword_search runs as a job whose finished state must report one hit for flowers.
     */
    @Test
    void chatbotPageOpensAndKeywordSearchFindsTheBook() throws Exception {
        HttpClient admin = TestServer.admin();
        String assistant = chatbot(admin);
        HttpResponse<String> page = TestServer.get(admin, "/r/chatbot/open/" + assistant);
        assertTrue(page.statusCode() == 200 && page.body().contains("CHATBOT helper"), page.body());
        // A closed chatbot gives an anonymous caller no page.
        assertTrue(!TestServer.get(TestServer.client(), "/r/chatbot/open/" + assistant).body().contains("CHATBOT helper"));
        assertEquals(200, TestServer.get(admin, "/r/chatbot/keyword_suggestion/" + assistant).statusCode());
        String state = awaitWork(admin, ok(TestServer.post(admin, "/r/chatbot/keyword_search/" + assistant, "{\"keyword\":\"flowers\"}")));
        // One hit fits the shared store, whose only paragraph mentions flowers.
        assertTrue(state.contains("\"count\":1"), state);
    }
}
