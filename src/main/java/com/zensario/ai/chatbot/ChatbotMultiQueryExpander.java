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

/**
 * Asks the model for alternative queries, a HyDE document and a route type, and returns them as an
 * ExpansionResult.
 */
public final class ChatbotMultiQueryExpander {
    private static final Pattern bulletPattern = Pattern.compile("^(?:[-*]\\s*|\\d+[.)]\\s*)");
    private final AIAssistant aiAssistant;

    public ChatbotMultiQueryExpander(AIAssistant aiAssistant) {
        this.aiAssistant = aiAssistant;
    }

    public final ExpansionResult expand(String question, String topic, final ChatbotOptions chatbotOptions, String correlationId, String sessionId) {
        final String trimToEmpty = StringUtils.trimToEmpty(question);
        // Insertion order is kept and duplicates are dropped. The trimmed original question always
        // comes first.
        final LinkedHashSet<String> set = new LinkedHashSet<String>();
        if (StringUtils.isNotBlank(trimToEmpty)) {
            set.add(trimToEmpty);
        }
        final Prompt buildQueryExpansionPrompt;
        (buildQueryExpansionPrompt = new QueryExpansionPromptBuilder(this.aiAssistant).buildQueryExpansionPrompt(trimToEmpty, topic, chatbotOptions)).setCorrelationId(correlationId);
        buildQueryExpansionPrompt.setSessionId(sessionId);
        final JsonObject run = AiProviderClient.run(this.aiAssistant.getModel(), buildQueryExpansionPrompt);
        final String string = run.getString("logId");
        final String s;
        if (StringUtils.isBlank(s = run.getString("content"))) {
            // With no content, only the original question is returned and carry-context is false.
            return new ExpansionResult(new ArrayList<String>(set), false, null, null, string);
        }
        final JsonObject response = parseResponse(s);
        final JsonObject jsonObject = response;
        // Rewrites the logged response content as the parsed JSON object, so the log stores
        // structured output.
        if (!StringUtils.isBlank(string) && jsonObject != null) {
            final AILog log;
            if ((log = ModelQueries.findById(AILog.class, string)) != null) {
                final JsonObject response2;
                if ((response2 = log.getResponse()) != null) {
                    response2.putValue("content", jsonObject);
                    log.setResponse(response2);
                    log.save();
                }
            }
        }
        final boolean trueValue = response != null && response.isTrue("shouldCarryContext");
        String trim = null;
        String string2;
        if (response != null && !StringUtils.isBlank(string2 = response.getString("hydeDocument"))) {
            trim = string2.trim();
            // The HyDE document is cut to 2000 characters.
            if (trim.length() > 2000) {
                trim = trim.substring(0, 2000);
            }
        }
        RouteType keyword;
        if (response != null && !StringUtils.isBlank(string2 = response.getString("routeType"))) {
            if ("KEYWORD".equalsIgnoreCase(string2)) {
                keyword = RouteType.KEYWORD;
            }
            else if ("REASONING".equalsIgnoreCase(string2)) {
                keyword = RouteType.REASONING;
            }
            else {
                // Unknown route names become null rather than failing.
                keyword = null;
            }
        }
        else {
            keyword = null;
        }
        final RouteType routeType = keyword;
        if (chatbotOptions.isMultiQuery()) {
            // Structured JSON gives a "queries" array. Otherwise the raw text is read one line at
            // a time as queries.
            if (response != null) {
                final JsonArray array;
                if ((array = response.getArray("queries")) != null) {
                    for (final JsonValue jsonValue : array.getItems()) {
                        final String cleanQuery;
                        if (!StringUtils.isBlank(cleanQuery = cleanQuery(jsonValue.toString()))) {
                            set.add(cleanQuery);
                            // The set is capped at 4, counting the original question.
                            if (set.size() >= 4) {
                                break;
                            }
                            continue;
                        }
                    }
                }
            }
            else {
                final String[] split;
                final int length = (split = s.split("\n")).length;
                for (int i = 0; i < length; ++i) {
                    final String cleanQuery;
                    if (!StringUtils.isBlank(cleanQuery = cleanQuery(split[i]))) {
                        set.add(cleanQuery);
                        if (set.size() >= 4) {
                            break;
                        }
                        continue;
                    }
                }
            }
        }
        // HyDE and route type are returned only when their option is enabled; the model's output
        // is otherwise discarded.
        return new ExpansionResult(new ArrayList<String>(set), trueValue, chatbotOptions.isHyde() ? trim : null, chatbotOptions.isAdaptiveRetrieval() ? routeType : null, string);
    }

    private static JsonObject parseResponse(final String s) {
        String trim;
        if ((trim = s.trim()).isEmpty()) {
            return null;
        }
        // strip a surrounding markdown code fence
        if (trim.startsWith("```")) {
            // 10 is '\n'. The fence's language tag line is skipped along with it.
            final int index = trim.indexOf(10);
            final int n = trim.lastIndexOf("```");
            if (index >= 0 && n > index) {
                trim = trim.substring(index + 1, n).trim();
            }
        }
        try {
            return new JsonParser(trim).parseObject();
        }
        catch (Exception ex) {
            return null;
        }
    }

    private static String cleanQuery(final String s) {
        if (s == null) {
            return null;
        }
        String replaceFirst = ChatbotMultiQueryExpander.bulletPattern.matcher(s.trim()).replaceFirst("").trim();
        // Removes one pair of surrounding double quotes. The length check keeps a lone quote
        // character from becoming an empty result.
        if (replaceFirst.startsWith("\"") && replaceFirst.endsWith("\"") && replaceFirst.length() > 1) {
            replaceFirst = replaceFirst.substring(1, replaceFirst.length() - 1).trim();
        }
        return replaceFirst;
    }

    public enum RouteType {
        KEYWORD,
        REASONING;
    }
}
