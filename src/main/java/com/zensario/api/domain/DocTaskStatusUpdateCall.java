/*
 * Moves a requested task to approved or rejected and records a status revision. The checks run in
 * order: both parameters are present, the status is one of those two outcomes, the task exists,
 * its document is available to the api, and its type supports the workflow. The first check that
 * fails adds one error and returns, leaving the task unchanged.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.model.InnerRevisionType;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Status;
import com.zensario.task.domain.Todo;

import org.apache.commons.lang3.StringUtils;

public class DocTaskStatusUpdateCall extends ApiRequestHandler
{
    @Override
    public void execute()
    {
        String taskId = getParameter("taskId");
        if (StringUtils.isBlank(taskId)) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "taskId");
            return;
        }

        String status = getParameter("status");
        if (StringUtils.isBlank(status)) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "status");
            return;
        }

        // Only the two decision outcomes are accepted, so a status of REQUESTED is reported as
        // invalid.
        if (!status.equals(Status.APPROVED.toString())
                && !status.equals(Status.REJECTED.toString())) {
            addErrorMessage(ErrorType.INVALID_PARAMETER, status);
            return;
        }

        Todo task = ModelQueries.findById(Todo.class, taskId);
        if (task == null) {
            addError(ErrorType.TASK_NOT_EXIST);
            return;
        }

        if (!api.isDocAvailable(task.getStringAttribute("R_SUBJECT"))) {
            addError(ErrorType.API_HAS_NOT_DOC);
            return;
        }

        if (!task.getType().supportedWorkflow()) {
            addError(ErrorType.INVALID_TASK_TYPE);
            return;
        }

        // A task that has already been decided cannot be decided again, so approving an approved
        // task fails.
        if (task.getStatus() != Status.REQUESTED) {
            addError(ErrorType.INVALID_STATUS_TRANSITION);
            return;
        }

        task.setStatus(Status.valueOf(status));
        task.addRevision(InnerRevisionType.STATUS_CHANGED);
    }

}
