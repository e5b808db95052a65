/*
 * Builds a query-transformation prompt that asks the model for one strict JSON object whose fields
 * depend on which ChatbotOptions flags are set. Each enabled flag adds both a schema field and a
 * matching rule line, so the schema and the rules stay in step. The generic rules, the current
 * question and the closing reminder are always appended. The previous question is included only
 * when query rewrite is on, because only the shouldCarryContext field uses it.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.prompt.Prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class QueryExpansionPromptBuilder
{
    private final AIAssistant assistant;

    QueryExpansionPromptBuilder(AIAssistant assistant)
    {
        this.assistant = assistant;
    }

    /**
     * Appends lines in a fixed order: schema, rules, optional previous question, current question,
     * then the final reminder. options is read without a null check, so it must be non-null.
     */
    final Prompt buildQueryExpansionPrompt(String currentQuestion, String previousQuestion, ChatbotOptions options)
    {
        Prompt prompt = new Prompt("Expand a user question into semantically similar search queries.", assistant);
        prompt.setJobType(JobType.QUERY_TRANSFORMATION);
        prompt.appendLine("You must return strict JSON only.");
        // Fields are added in the order rewrite, routing, multi-query, HyDE; with no flag set the
        // schema line is just {}.
        List<String> schemaFields = new ArrayList<>();
        if (options.hasQueryRewrite()) schemaFields.add("\"shouldCarryContext\": boolean");
        if (options.isAdaptiveRetrieval()) schemaFields.add("\"routeType\": \"KEYWORD|REASONING\"");
        if (options.isMultiQuery()) schemaFields.add("\"queries\": [string, string, string]");
        if (options.isHyde()) schemaFields.add("\"hydeDocument\": string");
        prompt.appendLine("JSON schema:");
        prompt.appendLine("{" + String.join(", ", schemaFields) + "}");
        prompt.appendLine("Rules:");
        if (options.hasQueryRewrite())
            prompt.appendLine("- shouldCarryContext: true only when the current question clearly depends on the previous question.");
        if (options.isAdaptiveRetrieval())
            prompt.appendLine("- routeType: KEYWORD for exact term/identifier lookup; REASONING for summary/compare/explain/multi-step intent.");
        if (options.isMultiQuery())
            prompt.appendLine("- queries: 3 alternative retrieval queries for the current question.");
        if (options.isHyde())
            prompt.appendLine("- hydeDocument: a short hypothetical answer passage (4 to 7 sentences) for retrieval embedding.");
        prompt.appendLine("- Keep the same language as the current question.");
        prompt.appendLine("- Keep intent unchanged.");
        prompt.appendLine("- Do not include numbering, bullets, labels, or explanations.");
        prompt.appendLine("- Do not wrap JSON in markdown code fences.");
        if (options.hasQueryRewrite())
        {
            prompt.appendLine("Previous question:");
            // A null previous question is written as an empty line rather than the text null.
            prompt.appendLine(Objects.toString(previousQuestion, ""));
        }
        prompt.appendLine("Current question:");
        prompt.appendLine(currentQuestion);
        prompt.setProcessor(currentQuestion);
        prompt.appendLine("Return JSON only.");
        return prompt;
    }
}
