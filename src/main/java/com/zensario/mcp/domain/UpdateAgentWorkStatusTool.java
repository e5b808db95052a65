/*
 * Moves an agent work record to a new status given by name. After both parameters are validated
 * and the record is loaded, AgentRunnerGuard must accept the work as claimable. The trace id is
 * then stored, the status transition applied and the record saved, and the updated record is
 * returned in MCP form.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.harness.AgentWork;
import com.zensario.harness.AgentWorkStatus;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class UpdateAgentWorkStatusTool {

    private static final Logger logger = Logger.getLogger(UpdateAgentWorkStatusTool.class.getName());

    public static JsonObject updateAgentWorkStatus(JsonObject request) {
        String agentWorkId = request.getString("agentWorkId");
        if (StringUtils.isBlank(agentWorkId)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("agentWorkId");
        }

        String statusName = request.getString("status");
        if (StringUtils.isBlank(statusName)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("status");
        }

        AgentWork agentWork = ModelQueries.findById(AgentWork.class, agentWorkId);
        if (agentWork == null) {
            throw ErrorType.ERROR_404.newException();
        }

        AgentRunnerGuard.ensureWorkClaimable(agentWork);

        AgentWorkStatus newStatus;
        // The status must match an AgentWorkStatus constant name exactly, case included; otherwise
        // valueOf throws IllegalArgumentException.
        newStatus = AgentWorkStatus.valueOf(statusName);
        var traceId = RequestContext.getTraceId();
        // The current request's trace id is written to the R_IP attribute before the transition,
        // so the same save persists it.
        agentWork.setAttribute("R_IP", traceId);
        agentWork.transitionStatus(newStatus);
        agentWork.save();
        logger.info(String.format("update_agent_work_status(%s)_%s_by_%s", agentWork, newStatus, RequestContext.getUser()));
        return JsonResponse.buildResponse(json -> {
            json.putString("id", agentWork.getId());
            json.putValue("agentWork", agentWork.toJson(JsonMode.MCP));
        });
    }

}
