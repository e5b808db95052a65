/*
 * Assembles the two prompts the chatbot sends to the model: a document-grounded answer prompt and
 * a reviewer prompt that rewrites a draft answer. Each sets a job type, a correlation id from the
 * parent log and the session id. Each then appends plain instruction lines, the user question and
 * the reference documents, one line per string.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.prompt.Prompt;
import com.zensario.ai.prompt.ToolDefinition;
import com.zensario.json.JsonArray;

import java.util.Objects;

final class PromptFactory {

    /**
     * Instruction lines come first, then history, then the user input, then the document list.
     * clarifyEnabled alone decides whether the tool instructions and the search_documents and
     * clarify tools are added.
     */
    static Prompt buildAnswerPrompt(AIAssistant assistant, JsonArray history, String prompt,
                                    JsonArray references, String preferredLanguage, String parentLogId, String sessionId, boolean clarifyEnabled) {
        Prompt result = new Prompt("You are a helpful assistant. Use only the provided documents to respond.", assistant);
        result.setJobType(JobType.ANSWER);
        result.setCorrelationId(parentLogId);
        result.setSessionId(sessionId);
        result.appendLine("Respond in " + preferredLanguage + ".");
        result.appendLine("Format your answer in Markdown.");
        result.appendLine("Use clear structure with short headings or bullet points when helpful.");
        result.appendLine("Think through the logic internally before writing the final answer.");
        result.appendLine("Do not expose your chain-of-thought or internal reasoning.");
        result.appendLine("Answer only based on the documents. Do not guess or invent information.");
        result.appendLine("If the documents do not contain enough information to answer, clearly say so.");
        // Null history or references are skipped, so the prompt still forms with only the question
        // and a bare 'Documents:' header.
        if (history != null) {
            result.loadHistory(history);
        }

        result.appendInput(prompt);
        result.appendLine("Documents:");
        if (references != null) {
            references.forEachString(result::appendLine);
        }

        if (clarifyEnabled) {
            result.appendLine("If you need more information from the documents, use the available tools.");
            result.appendLine("Never ask the user a question in plain text. Use the 'clarify' tool instead.");
            result.appendLine("If the documents do not contain the answer but another document might, use 'clarify' with that document's title as an option and its bookId.");
            // The clarify tool's schema is built with the preferred language; the search schema
            // takes no arguments.
            result.addTool(new ToolDefinition("search_documents", "Search additional relevant document snippets when current context is insufficient", ToolSchemas.searchToolSchema()));
            result.addTool(new ToolDefinition("clarify", "Ask the user for clarification or document selection", ToolSchemas.clarifyToolSchema(preferredLanguage)));
        }
        return result;
    }

    /**
     * Unlike the answer prompt, this one carries no history and no tools. It places the draft
     * after the documents and asks for only the revised answer.
     */
    static Prompt buildSelfCorrectionPrompt(AIAssistant assistant, String prompt, JsonArray references,
                                             String preferredLanguage, String markdown, String parentLogId, String sessionId) {
        Prompt result = new Prompt("You are a response quality reviewer for a retrieval-based assistant.", assistant);
        result.setCorrelationId(parentLogId);
        result.setSessionId(sessionId);
        result.setJobType(JobType.SELF_CORRECTION);
        result.appendLine("Respond in " + preferredLanguage + ".");
        result.appendLine("Review and improve the draft answer using only the provided documents.");
        result.appendLine("Self-check list:");
        result.appendLine("1. Does the draft answer all parts of the user's question?");
        result.appendLine("2. Are there conflicts between cited document facts?");
        result.appendLine("3. Is every claim supported by the documents?");
        result.appendLine("4. If information is missing, explicitly state what is missing.");
        result.appendLine("Output only the revised final answer in Markdown.");
        result.appendLine("Do not expose chain-of-thought or internal checks.");
        result.appendLine("User question:");
        // A null question or draft is written as an empty string rather than 'null'. The same
        // question text is also passed to setProcessor.
        result.appendLine(Objects.toString(prompt, ""));
        result.setProcessor(Objects.toString(prompt, ""));
        result.appendLine("Documents:");
        if (references != null) {
            references.forEachString(result::appendLine);
        }
        result.appendLine("Draft answer:");
        result.appendLine(Objects.toString(markdown, ""));
        return result;
    }
}
