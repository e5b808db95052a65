/*
 * Checks that an agent runner exists and is ACTIVE before agent-work operations go ahead.
 * fromRequest loads the runner named by agentRunnerId and wraps it, so callers can read its
 * project and id and assert its state. The static checks use an AgentWork's own runner instead.
 * Each failed check throws an ErrorType exception rather than returning a flag.
 */
package com.zensario.mcp.domain;

import static com.zensario.ErrorType.ERROR_404;
import static com.zensario.ErrorType.ILLEGAL_STATE;
import static com.zensario.ErrorType.REQUIRED_PARAMETER_MISSING;
import static com.zensario.harness.AgentRunnerStatus.ACTIVE;
import static com.zensario.harness.AgentWorkStatus.RUNNING;
import static com.zensario.model.ModelQueries.findById;
import static org.apache.commons.lang3.StringUtils.isBlank;

import com.zensario.harness.AgentRunner;
import com.zensario.harness.AgentWork;
import com.zensario.json.JsonObject;

final class AgentRunnerGuard {

    private final AgentRunner runner;

    /**
     * A null request is treated as empty, so it fails with the missing agentRunnerId error instead
     * of a null pointer. An id that matches no runner gives a 404.
     */
    static AgentRunnerGuard fromRequest(JsonObject request) {
        if (request == null) {
            request = new JsonObject();
        }
        var agentRunnerId = request.getString("agentRunnerId");
        if (isBlank(agentRunnerId)) {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("agentRunnerId");
        }
        var runner = findById(AgentRunner.class, agentRunnerId);
        if (runner == null) {
            throw ERROR_404.newException();
        }
        return new AgentRunnerGuard(runner);
    }

    private AgentRunnerGuard(AgentRunner runner) {
        this.runner = runner;
    }

    final String getProjectId() {
        return this.runner.getProjectId();
    }

    final String getRunnerId() {
        return this.runner.getId();
    }

    final void ensureRunnerActive() {
        checkActive(this.runner);
    }

    static void ensureWorkRunnerActive(AgentWork work) {
        checkActive(work.getAgentRunner());
    }

    // Work that is already RUNNING skips the runner check.
    static void ensureWorkClaimable(AgentWork work) {
        if (work.getStatus() != RUNNING) {
            ensureWorkRunnerActive(work);
        }
    }

    /**
     * A null runner counts as not ACTIVE, so work with no runner attached also fails the check.
     */
    private static void checkActive(AgentRunner runner) {
        if (runner == null || runner.getStatus() != ACTIVE) {
            throw ILLEGAL_STATE.newExceptionWithMessage("AgentRunner is not ACTIVE");
        }
    }
}
