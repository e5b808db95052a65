/*
 * Looks up one agent work item by the agentWorkId argument and returns it with the material an
 * agent needs to act on it. getAgentWork branches on the work's type. A TASK target is loaded as a
 * task with its answers and checked for view rights. A CHAPTER target is rendered to markdown
 * within its book. An INSTRUCTION target uses a chapter when the target id resolves to one, and
 * otherwise falls back to the work's own name and instruction text. Each branch passes its source
 * id, names and content to fillAgentWorkDetails, which adds the work, its mode, actions, logs and
 * guideline chapters to the response.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportType;
import com.zensario.harness.AgentAction;
import com.zensario.harness.AgentWork;
import com.zensario.harness.AgentWorkLog;
import com.zensario.harness.AgentWorkStatus;
import com.zensario.harness.AgentWorkType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.markdown.domain.ChapterMarkdownRenderer;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Task;

import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * MCP tool for getting agent work details by ID.
 * Retrieves detailed information about a specific agent work item.
 */
public class AgentWorkGetter {

    private static final Logger logger = Logger.getLogger(AgentWorkGetter.class.getName());

    /**
     * Get agent work by ID.
     *
     * @param args the arguments containing agent work ID
     * @return the agent work details
     */
    public final JsonObject getAgentWork(JsonObject args) {
        // A null argument object becomes empty, so a missing id is reported as a missing parameter
        // instead of failing on a null reference.
        if (args == null) {
            args = new JsonObject();
        }

        String workId = args.getString("agentWorkId");
        if (StringUtils.isBlank(workId)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("agentWorkId");
        }

        AgentWork work = ModelQueries.findById(AgentWork.class, workId);
        // An unknown id gives a 404 before any logging or type-specific lookup.
        if (work == null) {
            throw ErrorType.ERROR_404.newException();
        }

        logger.info(String.format("get_agent_work(%s)_by_%s", work, RequestContext.getUser()));

        AgentWorkType type = work.getType();

        // The work's target id is read differently per type: as a task id for TASK, as a chapter
        // id for CHAPTER, and as a possible chapter id for INSTRUCTION.
        if (type == AgentWorkType.TASK) {
            // Get representing task
            Task task = Task.findById(work.getTargetId());
            if (task == null) {
                throw ErrorType.TASK_NOT_EXIST.newException();
            }
            // A user who cannot view the task gets a 401 even though the work item itself was
            // found.
            if (!task.canView(RequestContext.getUser())) {
                throw ErrorType.ERROR_401.newException();
            }

            JsonObject taskObj = task.toJson(JsonMode.MCP);
            // The task's answers are attached to its MCP JSON under answers, so one call returns
            // the task and its answers together.
            JsonArray answers = JsonConverter.toJsonArray(task.getAnswers());
            taskObj.putValue("answers", answers);

            return JsonResponse.buildResponse(el -> {
                // The task title serves as both source name and instruction title, and the
                // description is read back out of the built task JSON rather than from the task
                // object.
                fillAgentWorkDetails(el, work, task.getId(), task.getTitle(), task.getTitle(), taskObj.getString("description"));
                el.putValue("task", taskObj);
            });
        } else if (type == AgentWorkType.CHAPTER) {
            Chapter chapter = Chapter.findById(work.getTargetId());
            if (chapter == null) {
                throw ErrorType.CHAPTER_NOT_EXIST.newException();
            }
            Book book = chapter.getBook();

            return JsonResponse.buildResponse(book, el -> {
                // The holder wraps the chapter's own book with WEB_INCLUDE_HIDE, and the renderer
                // works from this holder plus the chapter; this runs inside the response-building
                // lambda.
                BookHolder bookHolder = new BookHolder(chapter.getBook(), ExportType.WEB_INCLUDE_HIDE);
                String markdown = ChapterMarkdownRenderer.renderChapterWith(bookHolder, chapter);

                // The source name is the title with markdown stripped, while the instruction title
                // is the raw chapter title.
                fillAgentWorkDetails(el, work, chapter.getId(), chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD), chapter.getTitle(), markdown);
            });
        } else if (type == AgentWorkType.INSTRUCTION) {
            // Try to resolve chapter content, fall back to instruction text
            Chapter chapter = Chapter.findById(work.getTargetId());
            // When the target id does not resolve to a chapter, the instruction falls back to the
            // work's own id, name and instruction text.
            if (chapter != null) {
                Book book = chapter.getBook();

                return JsonResponse.buildResponse(book, el -> {
                    BookHolder bookHolder = new BookHolder(chapter.getBook(), ExportType.WEB_INCLUDE_HIDE);
                    String markdown = ChapterMarkdownRenderer.renderChapterWith(bookHolder, chapter);

                    String title = chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
                    // Unlike the CHAPTER branch, the stripped title is used for both source name
                    // and instruction title.
                    fillAgentWorkDetails(el, work, chapter.getId(), title, title, markdown);
                });
            } else {
                return JsonResponse.buildResponse(el -> {
                    fillAgentWorkDetails(el, work, work.getId(), work.getName(), work.getName(), work.getInstruction());
                });
            }
        }

        // Any other work type, including a null type, ends here as a 404.
        throw ErrorType.ERROR_404.newException();
    }

    /**
     * Fill agent work details into the response.
     */
    private void fillAgentWorkDetails(JsonObject el, AgentWork work, String sourceId, String sourceName, String instructionTitle, String instructionContent) {
        // Writes into the response object handed over by buildResponse; the source type always
        // comes from the work, while id, names and content come from the caller.
        el.putValue("agentWork", work.toJson(JsonMode.MCP));

        Model modeAction = work.getModeAction();
        if (modeAction != null) {
            el.putValue("mode", modeAction.toJson(JsonMode.MCP));
        }

        // Show actions: prefer REWORK_REQUESTED log's action over original work's action
        AgentWorkLog instructionLog = null;
        // The instruction log is looked up only for a work in REWORK_REQUESTED status. Its post
        // actions replace the work's own actions only when that log exists and lists at least one
        // action id, so a rework with an empty action list falls back to the original actions.
        if (work.getStatus() == AgentWorkStatus.REWORK_REQUESTED) {
            instructionLog = AgentWorkLog.findInstruction(work);
        }
        List<AgentAction> actions;
        if (instructionLog != null && !instructionLog.getPostActionIds().isEmpty()) {
            actions = instructionLog.getPostActions();
        } else {
            actions = work.getPostActions();
        }
        el.putArray("actions", (JsonArray array) -> {
            actions.forEach(action -> array.addValue(action.toJson(JsonMode.MCP)));
        });

        // Show all logs for this work item
        List<AgentWorkLog> logs = AgentWorkLog.findAll(work);
        // Every log of the work is returned, not just the instruction log used above.
        el.putValue("logs", JsonConverter.toJsonArrayWithMode(logs, JsonMode.MCP));

        el.putObject("source", (JsonObject so) -> {
            so.putEnum("type", work.getType());
            so.putString("id", sourceId);
            so.putString("name", sourceName);
        });

        el.putObject("instruction", (JsonObject io) -> {
            io.putString("title", instructionTitle);
            io.putString("content", instructionContent);
            // The format is reported as markdown in every branch.
            io.putString("format", "markdown");
        });

        el.putArray("guidelines", array -> {
            work.getGuidelineChapters().forEach(guideline -> {
                array.addObject(so -> {
                    // Guidelines are tagged with type CHAPTER whatever the work's own type is.
                    so.putEnum("type", AgentWorkType.CHAPTER);
                    so.putString("id", guideline.getId());
                    so.putString("title", guideline.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
                });
            });
        });
    }

}
