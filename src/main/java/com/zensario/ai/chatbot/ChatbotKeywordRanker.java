/*
 * Reorders retrieval results by a combined score: the result's similarity, plus 0.25 when its
 * content contains the whole normalized query, plus up to 0.15 for the share of query tokens it
 * contains. keywordScores computes one score per bookId::elementId key. rerank sorts by that score
 * descending and breaks ties by raw similarity, also descending. Without a merger, without
 * results, or with a blank normalized query, the input list comes back unchanged.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.ContinuationMerger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class ChatbotKeywordRanker {

    public final List<ChatbotResult> rerank(ContinuationMerger merger, List<ChatbotResult> results) {
        // Returns the same list object, possibly null, when there is nothing to rank.
        if (merger == null || results == null || results.isEmpty()) {
            return results;
        }
        final Map<String, Double> keywordScores = this.keywordScores(merger, results);
        if (keywordScores.isEmpty()) {
            return results;
        }
        // Results sharing a bookId::elementId key share one combined score, the one from the
        // last such result.
        return results.stream().sorted(Comparator.comparingDouble(
                (ChatbotResult h) -> keywordScores.getOrDefault(key(h), 0.0)).reversed()
                .thenComparing((ChatbotResult a, ChatbotResult b) -> Float.compare(b.score, a.score)))
                .collect(Collectors.toList());
    }

    public final Map<String, Double> keywordScores(ContinuationMerger merger, List<ChatbotResult> results) {
        if (merger == null || results == null || results.isEmpty()) {
            return Collections.emptyMap();
        }
        final String normalized;
        // The merger's normalized text is both the phrase to look for and the source of the
        // tokens; a blank value turns reranking off.
        if (StringUtils.isBlank(normalized = merger.getNormalized())) {
            return Collections.emptyMap();
        }
        final List<String> queryTokens;
        final String queryText;
        queryTokens = tokenize(normalized);
        queryText = normalized.toLowerCase(Locale.ROOT);
        final HashMap<String, Double> scores = new HashMap<String, Double>();
        for (final ChatbotResult chatbotResult : results) {
            // Null content becomes empty, so such a result keeps only its similarity, because
            // neither the phrase nor any token of two or more characters can match.
            final String contentText = (chatbotResult.content == null) ? "" : chatbotResult.content.toLowerCase(Locale.ROOT);
            final double combinedScore = this.combinedScore(chatbotResult.score, queryText, queryTokens, contentText);
            scores.put(key(chatbotResult), Double.valueOf(combinedScore));
        }
        return scores;
    }

    // similarity plus a bonus for containing the whole phrase and for the share of matching tokens
    private double combinedScore(float similarity, String phrase, List<String> queryTokens, String content) {
        // For example, similarity 0.6 with content that contains the phrase and 2 of 4 tokens
        // gives 0.6 + 0.25 + 0.5 * 0.15 = 0.925.
        final double combined = similarity + (content.contains(phrase) ? 1.0 : 0.0) * 0.25 + keywordOverlap(queryTokens, content) * 0.15;
        return combined;
    }

    private static double keywordOverlap(List<String> queryTokens, String content) {
        if (queryTokens.isEmpty()) {
            return 0.0;
        }
        int matches = 0;
        for (String token : queryTokens) {
            if (content.contains(token)) {
                ++matches;
            }
        }
        // Matching is by substring, so the token "cat" counts inside "category".
        return matches / (double)queryTokens.size();
    }

    private static List<String> tokenize(String text) {
        // Splits on runs of anything that is not a letter or digit, then drops one-character
        // tokens and duplicates; "A cat, a CAT!" gives just ["cat"].
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(token -> token.length() > 1).distinct().collect(Collectors.toList());
    }

    private static String key(ChatbotResult chatbotResult) {
        final String bookId = (chatbotResult.bookId == null) ? "" : chatbotResult.bookId;
        final String elementId = (chatbotResult.elementId == null) ? "" : chatbotResult.elementId;
        // Null ids become empty so building the key never throws; a result with both ids null has
        // the key "::".
        return bookId + "::" + elementId;
    }
}
