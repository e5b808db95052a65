/*
 * Persists a named runner that belongs to a project, with a description, a status that defaults to
 * ACTIVE, and an optional prompt chapter referenced by id. The prompt text is produced on demand
 * by rendering that chapter as Markdown, and toJson includes it only in MCP mode. save passes the
 * project id to AgentWorkProjects.requireProject and then rejects a blank name. copyForProject is
 * bound by these checks because it saves the clone immediately.
 */
package com.zensario.harness;

import com.zensario.ErrorType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.markdown.domain.ChapterMarkdownRenderer;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.project.Project;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AgentRunner extends Model {
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private AgentRunnerStatus status;

	public static List<AgentRunner> listByProject(Project project) {
		return ModelQueries.findAll(AgentRunner.class, condition ->
			condition.addEqual("R_PROJECT_ID", project.getId()),
			OrderBy.asc("R_NAME"));
	}

	/**
	 * Same query as listByProject, keyed by a raw project id instead of a Project.
	 */
	public static List<AgentRunner> listByProjectId(String projectId) {
		return ModelQueries.findAll(AgentRunner.class, condition ->
			condition.addEqual("R_PROJECT_ID", projectId),
			OrderBy.asc("R_NAME"));
	}

	public final AgentRunner copyForProject(Project project) {
		AgentRunner runner = new AgentRunner();
		runner.setProject(project);
		runner.name = name;
		runner.description = description;
		runner.status = getStatus();
		// The prompt id is copied as is, so the clone still points at the same prompt chapter
		// rather than at a copy of it.
		runner.setAttribute("R_PROMPT_ID", getPromptId());
		runner.save();
		return runner;
	}

	public String getProjectId() {
		return getStringAttribute("R_PROJECT_ID");
	}

	public Project getProject() {
		return ModelQueries.findById(Project.class, getProjectId());
	}

	public final void setProject(Project project) {
		if (project == null) {
			setAttribute("R_PROJECT_ID", null);
		} else {
			setAttribute("R_PROJECT_ID", project.getId());
		}
	}

	public String getPromptId() {
		return getStringAttribute("R_PROMPT_ID");
	}

	/**
	 * Returns null when no prompt id is set and skips the lookup; otherwise it returns whatever
	 * Chapter.findById yields.
	 */
	public Chapter getPromptChapter() {
		if (StringUtils.isBlank(getPromptId())) {
			return null;
		}
		return Chapter.findById(getPromptId());
	}

	public String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public AgentRunnerStatus getStatus() {
		if (status == null) {
			return AgentRunnerStatus.ACTIVE;
		}
		return status;
	}

	public final void setStatus(AgentRunnerStatus status) {
		this.status = status;
	}

	/**
	 * Renders the prompt chapter together with its book, using the WEB_INCLUDE_HIDE export type.
	 * Returns null when there is no prompt chapter.
	 */
	public String getPrompt() {
		Chapter chapter = getPromptChapter();
		if (chapter != null) {
			BookHolder holder = new BookHolder(chapter.getBook(), ExportType.WEB_INCLUDE_HIDE);
			return ChapterMarkdownRenderer.renderChapterWith(holder, chapter);
		}
		return null;
	}

	@Override
	public boolean save() {
		AgentWorkProjects.requireProject(getProjectId());
		if (StringUtils.isBlank(name)) {
			throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("name");
		}
		return super.save();
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject object = new JsonObject();
		object.putString("id", getId());
		object.putString("projectId", getProjectId());
		Chapter chapter = getPromptChapter();
		// MCP output and prompts that cannot be resolved carry the bare id. Other modes replace it
		// with an object holding the chapter id and its plain title.
		if (mode == JsonMode.MCP || chapter == null) {
			object.putString("promptId", getPromptId());
		} else {
			object.putValue("promptId", new JsonObject("id", chapter.getId(), "title",
				chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD)));
		}
		object.putString("name", name);
		object.putString("description", description);
		object.putEnum("status", getStatus());
		if (mode == JsonMode.MCP) {
			object.putString("prompt", getPrompt());
		}
		object.putLong("createTime", getCreateTimeInMillis());
		object.putLong("updateTime", getUpdateTimeInMillis());
		Project project = getProject();
		// API output leaves out the project summary. The summary is also left out when the project
		// cannot be found.
		if (project != null && mode != JsonMode.API) {
			object.putValue("project", new JsonObject("id", project.getId(), "name", project.getName()));
		}
		return object;
	}
}
