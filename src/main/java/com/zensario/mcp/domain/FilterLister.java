/*
 * Lists the request user's filters, serialized in WEB mode rather than MCP mode.
 */
package com.zensario.mcp.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.task.domain.Filter;

import java.util.logging.Logger;

public class FilterLister {

    private static final Logger logger = Logger.getLogger(FilterLister.class.getName());

    public static JsonObject listFilters() {
        User user = RequestContext.getUser();

        logger.info(String.format("get_filters_by_%s", user));

        return JsonResponse.buildResponse(el -> {
            el.putValue("filters", JsonConverter.toJsonArrayWithMode(Filter.listFilters(user), JsonMode.WEB));
        });
    }

}
