/*
 * Asks the assistant's model to expand a user question into extra search queries, and reads from
 * the reply a context-carry flag, an optional hypothetical document and a route type. The trimmed
 * question, if not blank, is the first query, and at most four distinct queries are kept in
 * insertion order. A reply that parses as a JSON object is written back into its AI log entry and
 * read field by field; any other reply is read line by line as a plain list. The options decide
 * whether the extra queries, the document and the route are returned.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AILog;
import com.zensario.ai.prompt.AiProviderClient;
import com.zensario.ai.prompt.Prompt;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class ChatbotMultiQueryExpander {
    /**
     * Matches a leading "-" or "*", or a numbered marker such as "1." or "2)", together with the
     * spaces after it.
     */
    private static final Pattern bulletPattern = Pattern.compile("^(?:[-*]\\s*|\\d+[.)]\\s*)");
    private final AIAssistant aiAssistant;

    public ChatbotMultiQueryExpander(AIAssistant aiAssistant) {
        this.aiAssistant = aiAssistant;
    }

    public final ExpansionResult expand(String question, String topic, final ChatbotOptions chatbotOptions, String correlationId, String sessionId) {
        final String trimmedQuestion = StringUtils.trimToEmpty(question);
        final LinkedHashSet<String> queries = new LinkedHashSet<String>();
        if (StringUtils.isNotBlank(trimmedQuestion)) {
            queries.add(trimmedQuestion);
        }
        final Prompt prompt;
        (prompt = new QueryExpansionPromptBuilder(this.aiAssistant).buildQueryExpansionPrompt(trimmedQuestion, topic, chatbotOptions)).setCorrelationId(correlationId);
        prompt.setSessionId(sessionId);
        final JsonObject result = AiProviderClient.run(this.aiAssistant.getModel(), prompt);
        final String logId = result.getString("logId");
        final String content;
        // An empty reply still returns the question alone, with its log id, carryContext false,
        // and no document or route.
        if (StringUtils.isBlank(content = result.getString("content"))) {
            return new ExpansionResult(new ArrayList<String>(queries), false, null, null, logId);
        }
        final JsonObject response = parseResponse(content);
        // The parsed object replaces the raw text under "content" in the stored log response;
        // nothing is saved when the log or its response is missing.
        if (!StringUtils.isBlank(logId) && response != null) {
            final AILog log;
            if ((log = ModelQueries.findById(AILog.class, logId)) != null) {
                final JsonObject loggedResponse;
                if ((loggedResponse = log.getResponse()) != null) {
                    loggedResponse.putValue("content", response);
                    log.setResponse(loggedResponse);
                    log.save();
                }
            }
        }
        final boolean carryContext = response != null && response.isTrue("shouldCarryContext");
        String hydeDocument = null;
        String value;
        if (response != null && !StringUtils.isBlank(value = response.getString("hydeDocument"))) {
            hydeDocument = value.trim();
            // The hypothetical document is trimmed and cut to its first 2000 characters.
            if (hydeDocument.length() > 2000) {
                hydeDocument = hydeDocument.substring(0, 2000);
            }
        }
        RouteType routeType;
        // Route names match without regard to case; any other value, or none, gives a null route.
        if (response != null && !StringUtils.isBlank(value = response.getString("routeType"))) {
            if ("KEYWORD".equalsIgnoreCase(value)) {
                routeType = RouteType.KEYWORD;
            }
            else if ("REASONING".equalsIgnoreCase(value)) {
                routeType = RouteType.REASONING;
            }
            else {
                routeType = null;
            }
        }
        else {
            routeType = null;
        }
        if (chatbotOptions.isMultiQuery()) {
            if (response != null) {
                final JsonArray array;
                if ((array = response.getArray("queries")) != null) {
                    for (final JsonValue jsonValue : array.getItems()) {
                        final String cleanQuery;
                        // Each item goes through cleanQuery; a duplicate does not grow the set,
                        // and the loop stops once four queries are held.
                        if (!StringUtils.isBlank(cleanQuery = cleanQuery(jsonValue.toString()))) {
                            queries.add(cleanQuery);
                            if (queries.size() >= 4) {
                                break;
                            }
                            continue;
                        }
                    }
                }
            }
            else {
                final String[] split;
                // With no parsed object, each line of the raw reply is a candidate, so "1. foo\n-
                // bar" yields "foo" and "bar".
                final int length = (split = content.split("\n")).length;
                for (int i = 0; i < length; ++i) {
                    final String cleanQuery;
                    if (!StringUtils.isBlank(cleanQuery = cleanQuery(split[i]))) {
                        queries.add(cleanQuery);
                        if (queries.size() >= 4) {
                            break;
                        }
                        continue;
                    }
                }
            }
        }
        // The document and route are always worked out, but they are returned only when the hyde
        // and adaptive-retrieval options are on.
        return new ExpansionResult(new ArrayList<String>(queries), carryContext, chatbotOptions.isHyde() ? hydeDocument : null, chatbotOptions.isAdaptiveRetrieval() ? routeType : null, logId);
    }

    private static JsonObject parseResponse(final String s) {
        String text;
        if ((text = s.trim()).isEmpty()) {
            return null;
        }
        // strip a surrounding markdown code fence
        if (text.startsWith("```")) {
            // 10 is the newline character, so the opening fence line, together with anything
            // written after the backticks, is dropped; end marks the closing fence.
            final int start = text.indexOf(10);
            final int end = text.lastIndexOf("```");
            if (start >= 0 && end > start) {
                text = text.substring(start + 1, end).trim();
            }
        }
        try {
            return new JsonParser(text).parseObject();
        }
        catch (Exception ex) {
            // Any parse failure yields null, which sends the caller to the line-by-line path.
            return null;
        }
    }

    private static String cleanQuery(final String s) {
        if (s == null) {
            return null;
        }
        String query = ChatbotMultiQueryExpander.bulletPattern.matcher(s.trim()).replaceFirst("").trim();
        // One pair of surrounding double quotes is removed; a lone quote character is kept,
        // because of the length check.
        if (query.startsWith("\"") && query.endsWith("\"") && query.length() > 1) {
            query = query.substring(1, query.length() - 1).trim();
        }
        return query;
    }

    public enum RouteType {
        KEYWORD,
        REASONING;
    }
}
