/*
 * Immutable outcome of one retrieval: the results, the ranking options chosen and the log id the
 * engine picked. Null results become an empty list.
 */
package com.zensario.ai.chatbot;

import java.util.Collections;
import java.util.List;

final class RetrievalResult {

    final List<ChatbotResult> results;
    final RetrievalOptions options;
    final String logId;

    RetrievalResult(List<ChatbotResult> results, RetrievalOptions options, String logId) {
        this.results = (results == null) ? Collections.emptyList() : results;
        this.options = options;
        this.logId = logId;
    }
}
