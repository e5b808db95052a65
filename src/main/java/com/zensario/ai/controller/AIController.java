/*
 * Returns, as JSON, the ACTIVE assistants of one type that the calling user can access. The
 * database query filters by type and status, and isAccessibleTo then filters the results in
 * memory.
 */
package com.zensario.ai.controller;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIAssistantStatus;
import com.zensario.ai.domain.AIAssistantType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.ParamName;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.User;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.model.ModelQueries;

import java.util.stream.Collectors;

@ParamName(name = "/ai")
public class AIController extends BaseController {

    /**
     * Any caller may call this, anonymous ones included, unlike the admin-only controllers.
     */
    @AccessControl2(allowAnonymous = true)
    public JsonArray getAssistants(User user,AIAssistantType type){
        // Type and status are filtered by the query. Access depends on the user, so it is checked
        // per assistant after loading, and a null user is passed through to isAccessibleTo as is.
        return JsonConverter.toJsonArray(ModelQueries.findAll(AIAssistant.class,condition -> {
            condition.addEqual("R_TYPE", type);
            condition.addEqual("R_STATUS", AIAssistantStatus.ACTIVE);
        }).stream()
            .filter(assistant -> assistant.isAccessibleTo(user))
            .collect(Collectors.toList())
        );
    }

}
