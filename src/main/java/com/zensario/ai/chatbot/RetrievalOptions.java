/*
 * Immutable pair of flags that switch on rerank and rrf in postProcess.
 */
package com.zensario.ai.chatbot;

final class RetrievalOptions {

    final boolean rerank;
    final boolean rrf;

    RetrievalOptions(boolean rerank, boolean rrf) {
        this.rerank = rerank;
        this.rrf = rrf;
    }
}
