/*
 * Binds each MCP tool name to its description, a handler from the JSON arguments object to a JSON
 * result, and parameter specs. from turns the name a client calls into a constant, execute passes
 * the arguments to that constant's handler, and toInputSchema turns the specs into the JSON Schema
 * advertised for the tool. A spec is "name:type:description" or, for a required parameter,
 * "name:type:required:description"; the schema takes the type from the second part and the
 * description from the last.
 */
package com.zensario.mcp.domain;

import com.zensario.json.JsonObject;

import java.util.function.Function;

/**
 * The MCP tools this server offers: the tool name clients call, its description, its input
 * parameters (each "name:type[:required]:description") and the handler that runs it.
 */
public enum McpToolType {

    /**
     * Takes no parameters, so its schema has empty properties and an empty required list; the
     * lambda ignores the arguments and creates a new ProjectListing on every call.
     */
    GET_PROJECTS("get_projects", "Lists the projects visible to the user as a tree.",
            args -> new ProjectListing().listProjects()),
    /**
     * Method references like this one must accept a JsonObject and return one, as the handler
     * field is a Function from JsonObject to JsonObject; with only optional specs, required stays
     * empty.
     */
    GET_DOCUMENTS("get_documents", "Lists the documents visible to the user, optionally only those of one project.",
            DocumentLister::listDocuments,
            "projectId:string:Project id to filter by"),
    GET_DOCUMENT("get_document", "Returns a document and the list of its chapters.",
            DocumentGetter::getDocument,
            "docId:string:required:Document id"),
    GET_CHAPTER("get_chapter", "Returns a chapter and its elements.",
            ChapterGetter::getChapter,
            "chapterId:string:required:Chapter id"),
    GET_ELEMENT("get_element", "Returns one element of a chapter.",
            ElementGetter::getElement,
            "elementId:string:required:Element id"),
    GET_SECTION("get_section", "Returns the section that starts at a heading element: the heading and the elements under it.",
            SectionLookup::getSection,
            "elementId:string:required:Id of the heading element"),
    GET_STYLE_GUIDE("get_style_guide", "Returns the writing style guide as markdown.",
            args -> StyleGuideQuery.getStyleGuide()),
    /**
     * The array-typed documentIds gets items of type string in the schema; only query is required.
     */
    SEARCH("search", "Full-text search across the books, articles and blogs the user can see.",
            SearchBooksTool::searchBooks,
            "query:string:required:Search text",
            "documentIds:array:Document ids to restrict the search to"),
    SEMANTIC_SEARCH("semantic_search", "Asks the active chatbot assistants the user can access and returns the matching content.",
            SemanticSearchTool::semanticSearch,
            "prompt:string:required:Question or search prompt"),
    /**
     * All three position parameters are optional in the schema, so which of them must be given,
     * and what happens when several are, is left to the handler.
     */
    INSERT_MARKDOWN_ELEMENTS("insert_markdown_elements", "Converts markdown to elements and inserts them into a chapter (at the end, or before/after an element).",
            InsertMarkdownElements::insertMarkdown,
            "chapterId:string:Chapter id (appends at the end)",
            "beforeElementId:string:Insert before this element",
            "afterElementId:string:Insert after this element",
            "markdown:string:required:Markdown content"),
    INSERT_IMAGE_ELEMENT("insert_image_element", "Inserts an image element (base64 data URI) into a chapter.",
            args -> new InsertImageElement().insertImage(args),
            "chapterId:string:Chapter id (appends at the end)",
            "beforeElementId:string:Insert before this element",
            "afterElementId:string:Insert after this element",
            "base64Image:string:required:Image as a base64 data URI",
            "caption:string:Image caption"),
    UPDATE_ELEMENT("update_element", "Replaces the content of one element.",
            UpdateElementTool::updateElement,
            "elementId:string:required:Element id",
            "content:string:required:New content"),
    /**
     * The element list is declared a string holding JSON array text, not a schema array, so
     * clients send it serialized.
     */
    UPDATE_ELEMENTS("update_elements", "Replaces the content of several elements of one chapter.",
            UpdateElementsTool::updateElements,
            "elements:string:required:JSON array text of [{elementId, content}]"),
    DELETE_ELEMENT("delete_element", "Deletes one element.",
            DeleteElementTool::deleteElement,
            "elementId:string:required:Element id"),
    DELETE_ELEMENTS("delete_elements", "Deletes several elements of one chapter.",
            DeleteElementsTool::deleteElements,
            "elementIds:string:required:JSON array text of element ids"),
    MOVE_ELEMENT("move_element", "Moves an element before or after another element.",
            MoveElementTool::moveElement,
            "elementId:string:required:Element id",
            "beforeElementId:string:Move before this element",
            "afterElementId:string:Move after this element"),
    GET_CHANNELS("get_channels", "Lists the task channels visible to the user.",
            args -> ChannelLister.listChannels()),
    GET_FILTERS("get_filters", "Lists the task filters of the user.",
            args -> FilterLister.listFilters()),
    GET_TASKS_BY_FILTER("get_tasks_by_filter", "Lists the tasks that match a filter.",
            args -> new FilterTaskLister().getTasksByFilter(args),
            "filterId:string:required:Filter id"),
    GET_MILESTONES("get_milestones", "Lists the milestones visible to the user.",
            args -> MilestoneListing.listMilestones()),
    /**
     * includeAnswers is the only boolean parameter; the schema passes the type through as written.
     */
    GET_TASK("get_task", "Returns a task, optionally with its answers.",
            TaskDetails::getTask,
            "taskId:string:required:Task id",
            "includeAnswers:boolean:Include the answers"),
    CREATE_TASK("create_task", "Creates a task in a channel.",
            TaskCreator::createTask,
            "channelId:string:required:Channel id",
            "title:string:required:Task title",
            "description:string:Task description in markdown",
            "milestoneIds:array:Milestone ids"),
    UPDATE_TASK("update_task", "Changes the title or description (markdown) of a task.",
            UpdateTask::updateTask,
            "taskId:string:required:Task id",
            "title:string:New title",
            "description:string:New description in markdown"),
    /**
     * Both milestone lists are optional arrays of strings; only taskId is required.
     */
    UPDATE_MILESTONES_TASK("update_milestones_task", "Adds milestones to and removes milestones from a task.",
            UpdateTaskMilestones::updateMilestones,
            "taskId:string:required:Task id",
            "addMilestoneIds:array:Milestone ids to add",
            "removeMilestoneIds:array:Milestone ids to remove"),
    GET_ANSWER("get_answer", "Returns an answer of a task.",
            AnswerGetter::getAnswer,
            "answerId:string:required:Answer id"),
    CREATE_ANSWER("create_answer", "Adds an answer (markdown) to a task.",
            CreateAnswer::create,
            "taskId:string:required:Task id",
            "description:string:required:Answer in markdown"),
    UPDATE_ANSWER("update_answer", "Replaces the text (markdown) of an answer.",
            UpdateAnswerTool::updateAnswer,
            "answerId:string:required:Answer id",
            "description:string:required:Answer in markdown"),
    GET_AGENT_RUNNER("get_agent_runner", "Returns an agent runner.",
            AgentRunnerGetter::getAgentRunner,
            "agentRunnerId:string:required:Agent runner id"),
    /**
     * status is optional here; the description names READY as what is listed without it.
     */
    LIST_AGENT_WORKS("list_agent_works", "Lists the works of an active agent runner (READY ones unless a status is given).",
            AgentWorkLister::listAgentWorks,
            "agentRunnerId:string:required:Agent runner id",
            "status:string:Work status, e.g. READY, RUNNING, REVIEW_REQUESTED"),
    GET_AGENT_WORK("get_agent_work", "Returns an agent work with its instructions.",
            args -> new AgentWorkGetter().getAgentWork(args),
            "agentWorkId:string:required:Agent work id"),
    CLAIM_AGENT_WORK("claim_agent_work", "Claims a READY or REWORK_REQUESTED work and sets it RUNNING.",
            ClaimAgentWork::claim,
            "agentWorkId:string:required:Agent work id"),
    /**
     * The type description contains commas but no colon; a colon in an optional parameter's
     * description would split it and leave only the text after that colon as the description.
     */
    CREATE_AGENT_WORK_LOG("create_agent_work_log", "Adds a log entry (markdown) to a running work.",
            CreateAgentWorkLog::createLog,
            "agentWorkId:string:required:Agent work id",
            "content:string:required:Log text in markdown",
            "type:string:INSTRUCTION, NOTE, QUESTION, RESULT or ERROR (default NOTE)"),
    /**
     * status is required here, unlike in list_agent_works where it is optional.
     */
    UPDATE_AGENT_WORK_STATUS("update_agent_work_status", "Changes the status of a running work.",
            UpdateAgentWorkStatusTool::updateAgentWorkStatus,
            "agentWorkId:string:required:Agent work id",
            "status:string:required:New status, e.g. REVIEW_REQUESTED, COMPLETED, FAILED, BLOCKED");

    private final String value;
    private final String description;
    private final Function<JsonObject, JsonObject> handler;
    /**
     * Iterated in declaration order when building the properties and the required list.
     */
    private final String[] parameters;

    /**
     * A constant declared without specs gets an empty array, never null.
     */
    McpToolType(String value, String description, Function<JsonObject, JsonObject> handler, String... parameters) {
        this.value = value;
        this.description = description;
        this.handler = handler;
        this.parameters = parameters;
    }

    public final String getValue() {
        return value;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Returns whatever the handler returns; exceptions it throws reach the caller unchanged.
     */
    public final JsonObject execute(JsonObject args) {
        return handler.apply(args);
    }

    /**
     * JSON Schema of the tool's arguments: an object with one property per parameter and the
     * required ones listed.
     */
    public final JsonObject toInputSchema() {
        JsonObject schema = new JsonObject();
        schema.putString("type", "object");
        schema.putObject("properties", properties -> {
            for (String parameter : parameters) {
                // Limit 4 keeps any colons in a required parameter's description inside parts[3]:
                // "docId:string:required:Document id" gives four parts and
                // "projectId:string:Project id to filter by" three.
                String[] parts = parameter.split(":", 4);
                properties.putObject(parts[0], property -> {
                    property.putString("type", parts[1]);
                    if ("array".equals(parts[1])) {
                        // Array parameters are always arrays of strings in the schema.
                        property.putObject("items", items -> items.putString("type", "string"));
                    }
                    // parts[2] for an optional spec, parts[3] for a required one.
                    property.putString("description", parts[parts.length - 1]);
                });
            }
        });
        schema.putArray("required", required -> {
            for (String parameter : parameters) {
                String[] parts = parameter.split(":", 4);
                // Only four-part specs whose third part is exactly "required" are listed:
                // "docId:string:required:Document id" adds docId, while a three-part spec adds
                // nothing.
                if (parts.length == 4 && "required".equals(parts[2])) {
                    required.addString(parts[0]);
                }
            }
        });
        return schema;
    }

    /**
     * Returns null for an unknown or null tool name; callers must check for it.
     */
    public static McpToolType from(String value) {
        // A linear, case-sensitive scan; the tool names are all distinct, so at most one constant
        // matches, and a null name matches none because equals(null) is false.
        for (McpToolType tool : values()) {
            if (tool.value.equals(value)) {
                return tool;
            }
        }
        return null;
    }
}
