/*
 * Builds JSON Schema objects that describe the input of the tools offered to the model. One is a
 * clarify tool that asks the user a question with selectable options; the other is a search tool
 * that takes a single query string.
 */
package com.zensario.ai.chatbot;

import com.zensario.json.JsonObject;

final class ToolSchemas
{
    /**
     * language is used only inside descriptions, telling the model which language to write in; a
     * null argument is concatenated as the text null.
     */
    static JsonObject clarifyToolSchema(String language)
    {
        JsonObject schema = new JsonObject();
        schema.putString("type", "object");
        schema.putObject("properties", props ->
        {
            props.putObject("question", q ->
            {
                q.putString("type", "string");
                q.putString("description", "The clarifying question to ask the user in " + language);
            });
            props.putObject("options", opts ->
            {
                opts.putString("type", "array");
                opts.putObject("items", item -> item.putString("type", "string"));
                opts.putString("description", "2 to 4 selectable answer options for the user, in " + language);
            });
            // bookIds is not required, and the schema does not enforce that it has the same length
            // as options; that pairing is stated only in the description.
            props.putObject("bookIds", bl ->
            {
                bl.putString("type", "array");
                bl.putObject("items", item -> item.putString("type", "string"));
                bl.putString("description", "Optional. Parallel array to options. If an option refers to searching a specific document, provide its bookId here (from the document header in the table of contents). Use empty string for options that are not document-specific.");
            });
        });
        // Only question and options are required, so a clarify call without bookIds is still
        // valid.
        schema.putArray("required", reqs ->
        {
            reqs.addString("question");
            reqs.addString("options");
        });
        return schema;
    }

    static JsonObject searchToolSchema()
    {
        JsonObject schema = new JsonObject();
        schema.putString("type", "object");
        schema.putObject("properties", props ->
        {
            props.putObject("query", q ->
            {
                q.putString("type", "string");
                q.putString("description", "A focused search query for finding additional supporting snippets");
            });
        });
        // query is the only property and is required, matching the input that the search handler
        // reads.
        schema.putArray("required", reqs -> reqs.addString("query"));
        return schema;
    }
}
