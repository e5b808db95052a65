/*
 * Admin endpoints under "/ai_usage" that read AILog records for a usage page. load gives the page
 * a map from provider id to provider name. The other methods return log entries matched either by
 * a date range on R_CREATE_TIME or by a session id.
 */
package com.zensario.ai.controller;

import com.zensario.ai.domain.AILog;
import com.zensario.ai.domain.AIProvider;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.ParamName;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.util.MfDate;

import java.util.Collections;
import java.util.List;

@ParamName(name = "/ai_usage")
public class AIUsageController extends BaseController {

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load(){
        JsonObject data = new JsonObject();
        data.putObject("providers",entry->{
            ModelQueries.forEach(AIProvider.class, provider -> {
                entry.putString(provider.getId(), provider.getName());
            });
        });
        return new ViewResult("AIUsage",data);
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonArray get(MfDate date){
        // Rows are sorted ascending by create time, and the reverse below hands the client the
        // newest entry first.
        List<AILog> logs = ModelQueries.findAll(AILog.class,condition -> condition.addDateBetween("R_CREATE_TIME", date, date.plusDays(0)),OrderBy.asc("R_CREATE_TIME"));
        Collections.reverse(logs);
        return JsonConverter.toJsonArray(logs);
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonArray getBySession(String sessionId){
        // A null or empty session id returns an empty array and never runs a query.
        if(sessionId==null||sessionId.isEmpty())return new JsonArray();
        return JsonConverter.toJsonArray(ModelQueries.findAll(AILog.class,condition -> condition.addEqual("R_SESSION_ID", sessionId),OrderBy.asc("R_CREATE_TIME")));
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonArray getBySessionData(JsonObject data){
        // This is a JSON-body wrapper around getBySession, so a missing "sessionId" also yields an
        // empty array.
        if(data==null)return new JsonArray();
        return getBySession(data.getString("sessionId"));
    }
}
