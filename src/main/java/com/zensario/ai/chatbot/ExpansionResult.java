package com.zensario.ai.chatbot;

import java.util.List;

/**
 * Output of ChatbotMultiQueryExpander: the sub-queries (original question first), whether they are
 * prefixed with the prior prompt, the HyDE document, the route type and the id of the expansion log.
 */
record ExpansionResult(List<String> subQueries, boolean prefixWithPrior, String hypotheticalAnswer,
                       ChatbotMultiQueryExpander.RouteType routeType, String rewrittenQuery) {
}
