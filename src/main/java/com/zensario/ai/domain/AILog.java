/*
 * Stores one AI call record: status, model, assistant type, elapsed value and a JSON log whose
 * request and response sub-objects are set through setters that create the log on first use.
 * toJson flattens the record for display. It takes the user input from the request and the actual
 * model, token counts and input log ids from the response. Parent, session, job and feedback come
 * from stored attributes.
 */
package com.zensario.ai.domain;

import com.zensario.base.domain.Status;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.TableName;

import org.apache.commons.lang3.StringUtils;

@TableName(tableName = "AI_LOG")
public class AILog extends Model {

    private static final String KEY_REQUEST = "request";
    private static final String KEY_RESPONSE = "response";
    private static final String KEY_INPUT = "input";
    
    private Status status;
    private String model;
    private AIAssistantType type;
    private int elapsed;
    
    /**
     * Holds the 'request' and 'response' keys. It stays null until a setter runs, so the getters
     * return null rather than create it.
     */
    private JsonObject log;

    public final void setStatus(Status status) {
        this.status = status;
    }

    public String getModel() {
        return model;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    public AIAssistantType getType() {
        return type;
    }

    public final void setType(AIAssistantType type) {
        this.type = type;
    }

    public final void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public JsonObject getLog() {
        return log;
    }
    
    public JsonObject getRequest() {
        return log == null ? null : log.getObject(KEY_REQUEST);
    }

    public final void setRequest(JsonObject request) {
        getOrCreateLog().putValue(KEY_REQUEST, request);
    }

    public JsonObject getResponse() {
        return log == null ? null : log.getObject(KEY_RESPONSE);
    }
    
    public final void setResponse(JsonObject response) {
        getOrCreateLog().putValue(KEY_RESPONSE, response);
    }
    
    /**
     * Creates the log on first write so that request and response share one object.
     */
    private JsonObject getOrCreateLog() {
        if (log == null) {
            log = new JsonObject();
        }
        return log;
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        return JsonConverter.buildObject(json -> {
            json.putString("id", getId());
            json.putEnum("status", status);
            json.putString("model", model);
            if (type != null) {
                json.putString("type", type.getName());
            }
            json.putString("providerId", getStringAttribute("R_AI_PROVIDER_ID"));
            json.putInt("elapsed", elapsed);

            final JsonObject req = getRequest();
            final JsonObject resp = getResponse();

            // The request's 'input' string, or null when no request was logged.
            json.putString("userInput", req == null ? null : req.getString(KEY_INPUT));

            json.putString("parentId", getStringAttribute("R_PARENT_ID"));
            json.putString("sessionId", getStringAttribute("R_SESSION_ID"));
            final String job = getStringAttribute("R_JOB");
            json.putString("job", job);
            // job type is the part before the first ':'
            int idx;
            // e.g. job 'index:42' gives jobType 'index'; a job with no colon, or one that starts
            // with a colon like ':x', is returned whole, and a blank job is returned as is.
            json.putString("jobType", !StringUtils.isBlank(job) && (idx = job.indexOf(':')) > 0 ? job.substring(0, idx) : job);

            // Response fields are written only when a response was logged; 'actualModel' is the
            // model the response names, kept apart from the configured model field.
            if (resp != null) {
                json.putString("actualModel", resp.getString("model"));
                json.putInt("inputTokens", resp.getInt("inputTokens"));
                json.putInt("outputTokens", resp.getInt("outputTokens"));
                
                final JsonArray array = resp.getArray("inputLogIds");
                // inputLogIds is left out when absent or empty.
                if (array != null && !array.isEmpty()) {
                    json.putValue("inputLogIds", array);
                }
            }
            json.putString("feedback", getStringAttribute("R_FEEDBACK"));

            json.putString("createdBy", getCreator());
            json.putLong("createTime", getCreateTimeInMillis());
            // The whole raw log is included too, so request and response appear both summarized
            // and in full.
            json.putValue("log", log);
        });
    }
    
}
