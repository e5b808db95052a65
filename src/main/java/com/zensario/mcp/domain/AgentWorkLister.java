package com.zensario.mcp.domain;

import com.zensario.harness.AgentWork;
import com.zensario.harness.AgentWorkStatus;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

import java.util.List;

/**
 * MCP tool for listing agent works.
 * Supports filtering by status and uses the runner's context.
 */
public final class AgentWorkLister {


    /**
     * List agent works with optional status filter.
     *
     * @param args the arguments containing optional status filter
     * @return list of agent works
     */
    public static JsonObject listAgentWorks(JsonObject args) {
        if (args == null) {
            args = new JsonObject();
        }

        String statusStr = args.getString("status");

        // Get runner context for filtering
        AgentRunnerGuard runnerGuard = AgentRunnerGuard.fromRequest(args);
        // Throws before any query if the runner is not active. Every result is scoped to the
        // guard's project and runner.
        runnerGuard.ensureRunnerActive();

        List<AgentWork> works;
        // A missing, blank or "READY" status lists active works. Any other value must match an
        // AgentWorkStatus constant name exactly and case-sensitively, otherwise valueOf throws
        // IllegalArgumentException.
        if (statusStr == null || statusStr.trim().isEmpty() || AgentWorkStatus.READY.toString().equals(statusStr)) {
            works = AgentWork.listActiveByProjectAndRunner(runnerGuard.getProjectId(), runnerGuard.getRunnerId());
        } else {
            AgentWorkStatus status = AgentWorkStatus.valueOf(statusStr);
            works = AgentWork.listByProjectRunnerStatus(runnerGuard.getProjectId(), runnerGuard.getRunnerId(), status);
        }

        // Format result
        return JsonResponse.buildResponse(el -> {
            el.putValue("agentWorks", JsonConverter.toJsonArrayWithMode(works, JsonMode.MCP));
        });
    }
}
