/*
 * Finds the document snippets a chatbot answer draws on. retrieve may expand the question into
 * sub-queries, a hypothetical answer and a rewritten query, then picks ranking options. It embeds
 * each query once and searches every vector store through the shared cache, merging hits per book
 * and element. Each query embedding and the final candidate list are saved as logs chained by
 * parent ids, and the chosen log id is returned with the results. postProcess applies the chosen
 * ranking afterwards.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.AiUtils;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AILog;
import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.ContinuationMerger;
import com.zensario.ai.embedding.Embedder;
import com.zensario.ai.embedding.EmbedderMode;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Status;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

class RetrievalEngine {

    private static final Logger LOGGER = Logger.getLogger(RetrievalEngine.class.getName());

    private final AIAssistant assistant;

    RetrievalEngine(AIAssistant assistant) {
        this.assistant = assistant;
    }

    /**
     * vectorStores must hold at least one store, since the first store's model embeds every query
     * and labels the candidate log.
     */
    final RetrievalResult retrieve(List<VectorStore> vectorStores, ContinuationMerger continuationMerger,
                                   JsonArray history, String parentLogId, String sessionId) {
        int contextSize = Preference.CHATBOT_CONTEXT_SIZE.getInt();
        String lastPrompt = null;
        // The prior turn's text is the prompt field of the last history entry. It feeds expansion
        // and the prefixing of sub-queries.
        if (history != null && !history.isEmpty()) {
            JsonObject last = history.getObjectAt(history.size() - 1);
            if (last != null) {
                lastPrompt = last.getString("prompt");
            }
        }

        ChatbotOptions options = new ChatbotOptions(assistant);
        ExpansionResult expansion = null;
        // The expander runs only when some enhancement is configured; otherwise expansion stays
        // null and no rewritten query exists.
        if (options.hasAnyEnhancement()) {
            expansion = new ChatbotMultiQueryExpander(assistant).expand(
                    continuationMerger.getNormalized(), lastPrompt, options, parentLogId, sessionId);
        }

        ChatbotMultiQueryExpander.RouteType routeType = expansion == null ? null : expansion.routeType();
        // With adaptive retrieval, a KEYWORD route turns both rankings off, and any other route,
        // including none, turns on rerank only. Without adaptive retrieval, the useRerank and
        // useRrf config flags apply directly.
        RetrievalOptions retrievalOptions = assistant.getConfigBoolean("useAdaptiveRetrieval", false)
                ? (routeType == ChatbotMultiQueryExpander.RouteType.KEYWORD
                        ? new RetrievalOptions(false, false)
                        : new RetrievalOptions(true, false))
                : new RetrievalOptions(assistant.getConfigBoolean("useRerank", false), assistant.getConfigBoolean("useRrf", false));

        // ranking and multiple queries need a wider candidate pool
        int limit = (retrievalOptions.rerank || retrievalOptions.rrf || options.isMultiQuery() || options.isHyde())
                ? contextSize * 5
                : contextSize;

        // Example: with contextSize 4 and any ranking or expansion active, each search asks for 20
        // hits. Without multi-query or isHyde, the one query is
        // continuationMerger.resolveContinuation(history).
        List<String> subQueries;
        if (!options.isMultiQuery() && !options.isHyde()) {
            subQueries = Collections.singletonList(continuationMerger.resolveContinuation(history));
        } else {
            List<String> raw = expansion.subQueries();
            boolean prefix = expansion.prefixWithPrior();
            List<String> processed = raw;
            if (raw != null && !raw.isEmpty()) {
                // The prior prompt is glued before each non-blank sub-query, so 'pricing plans'
                // and 'for teams' give 'pricing plans for teams'. If every sub-query is blank, the
                // raw list is kept.
                if (prefix && !StringUtils.isBlank(lastPrompt)) {
                    List<String> glued = new ArrayList<>();
                    for (String sub : raw) {
                        if (!StringUtils.isBlank(sub)) {
                            glued.add(lastPrompt + " " + sub);
                        }
                    }
                    processed = glued.isEmpty() ? raw : glued;
                }
            } else {
                // A null or empty sub-query list becomes empty, though a hypothetical answer may
                // still be appended below.
                processed = Collections.emptyList();
            }

            String hyde = expansion.hypotheticalAnswer();
            if (options.isHyde() && !StringUtils.isBlank(hyde)) {
                List<String> withHyde = new ArrayList<>();
                if (processed != null) {
                    withHyde.addAll(processed);
                }
                withHyde.add(hyde);
                processed = withHyde;
            }
            subQueries = processed;
        }

        // queryPrompt starts as the rewritten query when one exists, else parentLogId. It is
        // passed as the parent of every embedding log.
        String queryPrompt = (expansion != null && StringUtils.isNotBlank(expansion.rewrittenQuery()))
                ? expansion.rewrittenQuery()
                : parentLogId;

        // One holder is shared by all searches in this call, so it ends with the id of the last
        // embedding log that saved.
        LogIdHolder holder = new LogIdHolder();
        List<ChatbotResult> results;
        // No queries means no search and an empty result list, but a candidate log is still
        // written.
        if (subQueries == null || subQueries.isEmpty()) {
            results = Collections.emptyList();
        } else if (subQueries.size() == 1) {
            results = retrieve(vectorStores, subQueries.get(0), limit, sessionId, queryPrompt, holder);
        } else {
            // keep the most similar hit per book and element across all sub-queries
            Map<String, ChatbotResult> merged = new LinkedHashMap<>();
            for (String q : subQueries) {
                if (q == null || q.trim().isEmpty()) {
                    continue;
                }
                List<ChatbotResult> sub = retrieve(vectorStores, q, limit, sessionId, queryPrompt, holder);
                for (ChatbotResult r : sub) {
                    // The key joins bookId and elementId with '::', treating null as empty, so
                    // book b1 with no element keys as 'b1::'. On equal scores, the first hit seen
                    // stays.
                    String key = (r.bookId == null ? "" : r.bookId) + "::" + (r.elementId == null ? "" : r.elementId);
                    ChatbotResult prev = merged.get(key);
                    if (prev == null || r.score > prev.score) {
                        merged.put(key, r);
                    }
                }
            }
            // The merged pool goes through the same topMatches cut with limit as each single
            // search.
            results = AiUtils.topMatches(new ArrayList<>(merged.values()), limit);
        }

        // The candidate log hangs off the last embedding log, or off queryPrompt when none saved.
        String candidatesParent = StringUtils.defaultIfBlank(holder.logId, queryPrompt);
        String candidatesLogId = logCandidates(vectorStores.get(0).getModel(), sessionId, candidatesParent, results);
        // The returned id prefers the candidate log, then the rewritten query, then the last
        // embedding log id, which may be null.
        if (StringUtils.isNotBlank(candidatesLogId)) {
            queryPrompt = candidatesLogId;
        } else if (expansion != null && StringUtils.isNotBlank(expansion.rewrittenQuery())) {
            queryPrompt = expansion.rewrittenQuery();
        } else {
            queryPrompt = holder.logId;
        }
        return new RetrievalResult(results, retrievalOptions, queryPrompt);
    }

    final List<ChatbotResult> retrieve(List<VectorStore> vectorStores, String prompt, int count, String sessionId,
                                       String parentLogId) {
        return retrieve(vectorStores, prompt, count, sessionId, parentLogId, null);
    }

    /**
     * With rrf on, the incoming order is fused with the reranked order, or with itself when rerank
     * is off. With rrf off, results are reranked or returned as given.
     */
    final List<ChatbotResult> postProcess(ContinuationMerger continuationMerger,
                                          List<ChatbotResult> results, RetrievalOptions options) {
        ChatbotKeywordRanker rerankRanker = options.rerank ? new ChatbotKeywordRanker() : null;
        ChatbotRrfRanker rrfRanker = options.rrf ? new ChatbotRrfRanker() : null;

        if (rrfRanker != null) {
            List<ChatbotResult> reranked = (rerankRanker == null)
                    ? results
                    : rerankRanker.rerank(continuationMerger, results);
            return rrfRanker.fuse(results, reranked);
        }
        return (rerankRanker == null) ? results : rerankRanker.rerank(continuationMerger, results);
    }

    private List<ChatbotResult> retrieve(List<VectorStore> vectorStores, String prompt, int count, String sessionId,
                                         String parentLogId, LogIdHolder holder) {
        // Timing runs only when both the assistant and the logger allow INFO output; otherwise the
        // stopwatch is null.
        StopWatch stopWatch = assistant.isLoggable() && LOGGER.isLoggable(Level.INFO) ? StopWatch.createStarted() : null;

        VectorSearchCache cache = VectorSearchCache.getInstance();
        // One embedding from the first store's model is reused against every store. Each store is
        // searched for count hits, and the combined list goes through topMatches with count again.
        float[] embedding = embedQuery(vectorStores.get(0).getModel(), prompt, sessionId, parentLogId, holder);
        List<ChatbotResult> results = new ArrayList<>();
        for (VectorStore vectorStore : vectorStores) {
            results.addAll(cache.search(vectorStore, embedding, count));
        }

        if (stopWatch != null) {
            stopWatch.stop();
            LOGGER.info("elapsed_time_of_vector_stores_filtering: " + stopWatch.getTime(TimeUnit.MILLISECONDS));
        }

        return AiUtils.topMatches(results, count);
    }

    private static float[] embedQuery(AIModel model, String prompt, String sessionId, String parentLogId,
                                      LogIdHolder holder) {
        // Tags become spaces and whitespace runs collapse, so '<b>Plan</b>  A' is embedded as
        // 'Plan A'. A null prompt is embedded as empty input.
        String input = (prompt == null) ? "" : prompt.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        AILog log = ChatLogFactory.createLog(JobType.QUERY_EMBEDDING, model, sessionId, parentLogId);
        log.setRequest(new JsonObject("input", input));
        StopWatch stopWatch = StopWatch.createStarted();
        Status status = null;
        JsonObject result = null;
        try {
            result = Embedder.embed(EmbedderMode.QUERY, model, input);
            JsonArray embeddings = result.getArray("embeddings");
            // Missing or empty embeddings, or a first entry without an embedding array, return
            // null rather than throwing.
            if (embeddings == null || embeddings.isEmpty()) {
                return null;
            }
            JsonArray embedding = embeddings.getObjectAt(0).getArray("embedding");
            return (embedding == null) ? null : AiUtils.parseEmbedding(embedding);
        } catch (RuntimeException e) {
            status = Status.ERROR;
            throw e;
        } finally {
            stopWatch.stop();
            // The log is written in finally for success, null results and failures alike. Any
            // error while saving is only logged, so it never replaces the method's return value or
            // exception.
            try {
                log.setStatus((status == null) ? Status.OK : status);
                log.setElapsed((int) stopWatch.getTime(TimeUnit.MILLISECONDS));
                log.setResponse(result);
                log.save();
                // The holder is updated only when the log got an id; otherwise it keeps the
                // previous id.
                if (holder != null && !StringUtils.isBlank(log.getId())) {
                    holder.logId = log.getId();
                }
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, e.toString(), e);
            }
        }
    }

    private static String logCandidates(AIModel model, String sessionId, String parentLogId,
                                        List<ChatbotResult> results) {
        // Records each candidate's book, element, similarity and content with zero elapsed time. A
        // save failure is logged and returns null, so the caller falls back to another id.
        AILog log = ChatLogFactory.createLog(JobType.CANDIDATE_RETRIEVAL, model, sessionId, parentLogId);
        log.setRequest(new JsonObject());
        JsonObject response = new JsonObject();
        response.putInt("candidateCount", results == null ? 0 : results.size());
        response.putArray("contexts", array -> {
            if (results != null) {
                for (ChatbotResult r : results) {
                    JsonObject o = new JsonObject();
                    o.putString("bookId", r.bookId);
                    o.putString("element", r.elementId);
                    o.putDouble("similarity", r.score);
                    o.putString("content", r.content);
                    array.addValue(o);
                }
            }
        });
        try {
            log.setStatus(Status.OK);
            log.setElapsed(0);
            log.setResponse(response);
            log.save();
            return log.getId();
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
            return null;
        }
    }
}
