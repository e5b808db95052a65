/*
 * Lists tasks as a JSON array for the calling api, filtered by the optional docId, type and status
 * parameters. Any filters given are combined into one query sorted by description. The result is
 * then filtered in memory to tasks whose subject document the api may access.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.task.domain.Todo;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DocTaskListCall extends ApiRequestHandler
{
    @Override
    public void execute()
    {
        Condition cond = new Condition();
        String docId = getParameter("docId");
        if (StringUtils.isNotBlank(docId)) {
            // A docId the api cannot access fails the call with an error, rather than returning an
            // empty list.
            if (!api.isDocAvailable(docId)) {
                addError(ErrorType.API_HAS_NOT_DOC);
                return;
            }
            // Each non-blank parameter adds one equality test, and blank parameters add none.
            cond.addEqual("R_SUBJECT", docId);
        }

        String type = getParameter("type");
        if (StringUtils.isNotBlank(type)) {
            cond.addEqual("R_TYPE", type);
        }

        String status = getParameter("status");
        if (StringUtils.isNotBlank(status)) {
            cond.addEqual("R_STATUS", status);
        }

        List<Todo> tasks;
        // With no filter set, every task is loaded, and the subject filter below does all the
        // narrowing.
        if (cond.hasParams()) {
            tasks = ModelQueries.findAll(Todo.class, cond, OrderBy.asc("R_DESCRIPTION"));
        } else {
            tasks = ModelQueries.findAll(Todo.class, OrderBy.asc("R_DESCRIPTION"));
        }

        // Only tasks of documents granted to this api are listed, also when no filter is given.
        tasks = tasks.stream().filter(t -> t.getStringAttribute("R_SUBJECT") != null
                && api.isDocAvailable(t.getStringAttribute("R_SUBJECT"))).collect(Collectors.toList());

        putValue("tasks", JsonConverter.toJsonArrayWithMode(tasks, JsonMode.API));
    }

}
