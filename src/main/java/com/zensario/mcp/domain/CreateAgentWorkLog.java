/*
 * Appends a log entry to an agent work item. It validates agentWorkId and content, loads the work
 * and checks it through AgentRunnerGuard. It then builds the log with the work's runner id, the
 * request trace id, a type and the content converted from markdown, saves it and returns it in MCP
 * form.
 */
package com.zensario.mcp.domain;

import static com.zensario.ErrorType.ERROR_404;
import static com.zensario.ErrorType.REQUIRED_PARAMETER_MISSING;
import static com.zensario.mcp.domain.JsonResponse.buildResponse;
import static com.zensario.mcp.domain.MarkdownHtml.convertMarkdown;
import static com.zensario.model.ModelQueries.findById;
import static org.apache.commons.lang3.StringUtils.isBlank;

import com.zensario.base.RequestContext;
import com.zensario.harness.AgentRunner;
import com.zensario.harness.AgentWork;
import com.zensario.harness.AgentWorkLog;
import com.zensario.harness.AgentWorkLogType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import java.util.logging.Logger;

public class CreateAgentWorkLog {

    private static final Logger log = Logger.getLogger(CreateAgentWorkLog.class.getName());

    public static JsonObject createLog(JsonObject request) {
        var agentWorkId = request.getString("agentWorkId");
        if (isBlank(agentWorkId)) {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("agentWorkId");
        }
        var content = request.getString("content");
        if (isBlank(content)) {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("content");
        }
        var work = findById(AgentWork.class, agentWorkId);
        if (work == null) {
            throw ERROR_404.newException();
        }
        // Work that is already RUNNING is accepted without looking at its runner. In any other
        // status the runner must exist and be ACTIVE, or this throws before anything is built.
        AgentRunnerGuard.ensureWorkClaimable(work);
        var workLog = new AgentWorkLog();
        workLog.setAgentWork(work);
        AgentRunner agentRunner = work.getAgentRunner();
        Model model = workLog;
        // The runner id column is always set explicitly, to null when the work has no runner.
        if (agentRunner == null) {
            model.setAttribute("R_AGENT_RUNNER_ID", null);
        } else {
            model.setAttribute("R_AGENT_RUNNER_ID", agentRunner.getId());
        }
        workLog.setAttribute("R_IP", RequestContext.getTraceId());
        // The type defaults to NOTE. Any other value must match an AgentWorkLogType constant name
        // exactly, or Enum.valueOf throws IllegalArgumentException.
        workLog.setType(AgentWorkLogType.valueOf(request.getStringOrDefault("type", AgentWorkLogType.NOTE.toString())));
        workLog.setContent(convertMarkdown(content));
        workLog.save();
        log.info(String.format("agent_work_log(%s)_created_for_%s", workLog.getId(), work));
        return buildResponse(response -> {
            response.putString("id", workLog.getId());
            response.putValue("log", workLog.toJson(JsonMode.MCP));
        });
    }
}
