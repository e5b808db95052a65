package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.harness.AgentRunner;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import org.apache.commons.lang3.StringUtils;

/**
 * MCP tool for getting agent runner information by ID.
 */
public final class AgentRunnerGetter {

    /**
     * Get agent runner by id.
     *
     * @param args the arguments containing agentRunnerId
     * @return the agent runner information
     */
    public static JsonObject getAgentRunner(JsonObject args) {
        // A null argument object is treated as empty, so a missing agentRunnerId is reported as a
        // required parameter rather than as a NullPointerException.
        if (args == null) {
            args = new JsonObject();
        }

        String agentRunnerId = args.getString("agentRunnerId");
        // Empty and whitespace-only ids are rejected before any lookup.
        if (StringUtils.isBlank(agentRunnerId)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("agentRunnerId");
        }

        AgentRunner runner = ModelQueries.findById(AgentRunner.class, agentRunnerId);
        if (runner == null) {
            throw ErrorType.ERROR_404.newException();
        }

        return JsonResponse.buildResponse(el -> {
            el.putValue("agentRunner", runner.toJson(JsonMode.MCP));
        });
    }
}
