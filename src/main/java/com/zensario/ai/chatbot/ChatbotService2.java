package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.ContinuationMerger;
import com.zensario.base.domain.Preference;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class ChatbotService2 {

    /**
     * Returns an empty object when there are no stores, or no hits and no history, which callers
     * can treat as no context.
     */
    public final JsonObject chat(AIAssistant assistant, JsonObject jsonObject) {
        List<VectorStore> vectorStores = assistant.filterVectorStores(jsonObject);
        if (vectorStores.isEmpty()) {
            return new JsonObject();
        }

        ContinuationMerger continuationMerger = ContinuationMerger.create(jsonObject.getString("prompt"));
        JsonArray history = jsonObject.getArray("history");
        RetrievalEngine retrievalEngine = new RetrievalEngine(assistant);
        RetrievalResult retrievalResult = retrievalEngine.retrieve(vectorStores, continuationMerger, history,
                jsonObject.getString("parentLogId"), jsonObject.getString("sessionId"));
        if (retrievalResult.results.isEmpty() && (history == null || history.isEmpty())) {
            return new JsonObject();
        }

        int contextSize = Preference.CHATBOT_CONTEXT_SIZE.getInt();
        // elements already shown in earlier turns
        Set<String> previousElementIds;
        if (history != null && !history.isEmpty()) {
            Set<String> elementIds = new HashSet<>();
            history.forEachObject(entry -> {
                JsonArray ids = entry.getArray("elementIds");
                if (ids != null) {
                    ids.forEachString(elementIds::add);
                }
            });
            previousElementIds = elementIds;
        } else {
            previousElementIds = Collections.emptySet();
        }
        List<ChatbotResult> filteredResults = previousElementIds.isEmpty() ? retrievalResult.results :
                retrievalResult.results.stream().filter(r -> !previousElementIds.contains(r.elementId)).collect(Collectors.toList());
        // If every hit was already shown, the unfiltered hits are used so the turn still has
        // context.
        if (filteredResults.isEmpty()) {
            filteredResults = retrievalResult.results;
        }

        final List<ChatbotResult> finalResults = retrievalEngine.postProcess(continuationMerger, filteredResults, retrievalResult.options);
        // Ranking runs on the full candidate pool before the cut to the context size.
        final List<ChatbotResult> contextResults = finalResults.size() > contextSize ? finalResults.subList(0, contextSize) : finalResults;

        final JsonObject result = new JsonObject();
        result.putArray("contents",
                array -> contextResults.forEach(it -> array.addString(it.content)));

        result.putValue("references", new ReferenceGrouper(contextResults).buildReferences());

        // The element ids returned here feed the history filter in the next turn.
        result.putArray("elementIds",
                array -> contextResults.forEach(it -> array.addString(it.elementId)));

        if (StringUtils.isNotBlank(retrievalResult.logId)) {
            result.putString("logId", retrievalResult.logId);
        }

        return result;
    }
}
