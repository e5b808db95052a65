/*
 * Returns the id and title of tasks matched by one of the request user's saved filters, newest
 * first, restricted to channels the user can access. getTasksByFilter finds the filter among the
 * user's own filters and turns it into a query condition. It combines that condition with a
 * channel restriction before querying tasks.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ConditionGroup;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.Channels;
import com.zensario.task.domain.Filter;
import com.zensario.task.domain.Task;
import com.zensario.task.domain.TaskFilter;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class FilterTaskLister {

    private static final Logger logger = Logger.getLogger(FilterTaskLister.class.getName());

    public final JsonObject getTasksByFilter(JsonObject args) {
        String filterId = args.getString("filterId");
        if (StringUtils.isBlank(filterId)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("filterId");
        }

        User user = RequestContext.getUser();

        // The filter is searched for in the user's own list, so an id that exists but is not in
        // that list gets the same 401 as an unknown one.
        Filter filter = Filter.listFilters(user)
                .stream()
                .filter(f -> filterId.equals(f.getId()))
                .findFirst()
                .orElse(null);
        if (filter != null) {
            List<Task> tasks;
            List<Channel> channels = Channels.listAccessibleChannels(user);
            // With no accessible channels the query is skipped and the result is an empty list.
            if (channels.isEmpty()) {
                tasks = Collections.emptyList();
            } else {
                Condition condition = new TaskFilter(filter).toCondition();
                // A filter that yields no condition returns no tasks, rather than every task in
                // the user's channels.
                if (condition != null) {
                    ConditionGroup conditionGroup = new ConditionGroup();
                    // The channel IN restriction and the filter's condition go into one group.
                    // Tasks are queried with that group, ordered by R_CREATE_TIME descending.
                    conditionGroup.addCondition((c) -> c.addInValues("R_CHANNEL_ID", channels));
                    conditionGroup.add(condition);
                    tasks = ModelQueries.findAll(Task.class, conditionGroup.toCondition(), OrderBy.desc("R_CREATE_TIME"));
                } else {
                    tasks = Collections.emptyList();
                }
            }

            logger.info(String.format("get_tasks_by_filter(%s)_by_%s", filter, user));

            return JsonResponse.buildResponse(el -> {
                JsonArray taskArray = new JsonArray();
                tasks.forEach(task -> {
                    // Each task is reduced to id and name, with the task title used as name.
                    taskArray.addValue(new JsonObject("id", task.getId(), "name", task.getTitle()));
                });
                el.putValue("tasks", taskArray);
            });
        } else {
            throw ErrorType.ERROR_401.newException();
        }

    }

}
