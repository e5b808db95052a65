/*
 * Moves one agent work item to RUNNING for the caller and reports whether this request won the
 * claim. The status change is written with a condition on the stored status, so two concurrent
 * claims cannot both succeed. The losing request gets claimed false and a freshly loaded record.
 */
package com.zensario.mcp.domain;

import static com.zensario.ErrorType.ERROR_404;
import static com.zensario.ErrorType.REQUIRED_PARAMETER_MISSING;
import static com.zensario.harness.AgentWorkStatus.READY;
import static com.zensario.harness.AgentWorkStatus.REWORK_REQUESTED;
import static com.zensario.harness.AgentWorkStatus.RUNNING;
import static com.zensario.mcp.domain.JsonResponse.buildResponse;
import static com.zensario.model.ModelQueries.findById;
import static org.apache.commons.lang3.StringUtils.isBlank;

import com.zensario.base.RequestContext;
import com.zensario.harness.AgentWork;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;

import java.util.logging.Logger;

public class ClaimAgentWork {

    private static final Logger log = Logger.getLogger(ClaimAgentWork.class.getName());

    public static JsonObject claim(JsonObject request) {
        if (request == null) {
            request = new JsonObject();
        }
        var agentWorkId = request.getString("agentWorkId");
        if (isBlank(agentWorkId)) {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("agentWorkId");
        }
        var work = findById(AgentWork.class, agentWorkId);
        if (work == null) {
            throw ERROR_404.newException();
        }
        boolean claimed = false;
        // Only READY or REWORK_REQUESTED work can be claimed. Work in any other status goes
        // straight to the response with claimed false and its current state.
        if (work.getStatus() == READY || work.getStatus() == REWORK_REQUESTED) {
            AgentRunnerGuard.ensureWorkRunnerActive(work);
            work.setAttribute("R_IP", RequestContext.getTraceId());
            work.transitionStatus(RUNNING);
            var condition = new Condition();
            // The update applies only if the stored R_STATUS is still READY or REWORK_REQUESTED.
            // If another request moved it on after the load, update returns false.
            condition.addInValues("R_STATUS", READY, REWORK_REQUESTED);
            claimed = work.update(condition);
            if (!claimed) {
                // Reloads so the response shows the stored record, not the in-memory copy that was
                // set to RUNNING but never written.
                work = findById(AgentWork.class, agentWorkId);
            }
        }
        log.info(String.format("claim_agent_work(%s)_%s_by_%s", work, claimed, RequestContext.getUser()));
        // The lambda cannot capture the reassigned work and claimed variables, so they are copied
        // into effectively final locals.
        boolean finalClaimed = claimed;
        var finalWork = work;
        return buildResponse(response -> {
            response.putString("id", finalWork.getId());
            response.putBoolean("claimed", finalClaimed);
            response.putValue("agentWork", finalWork.toJson(JsonMode.MCP));
        });
    }
}
