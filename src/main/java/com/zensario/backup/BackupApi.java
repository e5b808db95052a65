package com.zensario.backup;

import com.zensario.api.domain.ActionType;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonObject;

/**
 * Backup API client (proxy)
 */
public final class BackupApi {

    /**
     * Expects the response to carry a numeric "time".
     */
    public static long getServerTime() {
        JsonObject response =
                request(ActionType.BACKUP_GET_TIME, null);
        return response.getLong("time");
    }

    /**
     * Sends an action request to the backup or restore API
     * @param action Action type
     * @param request JSON body, or null to pass the action as a query parameter
     * @return JSON payload
     */
    public static JsonObject request(ActionType action, JsonObject request) {
        // Restore actions go to the restore API, everything else to the backup API
        String endPoint = action == ActionType.RESTORE_TABLE ? Preference.RESTORE_API.getString() : Preference.BACKUP_API.getString();
        if (request != null) {
            // With a body, the action is placed in the JSON. Without one, it is appended as a
            // query parameter, which assumes the endpoint has no query string already.
            request.putEnum("action", action);
        } else {
            endPoint += "?action=" + action;
        }
        HttpRequest httpRequest = new HttpRequest(endPoint, action.isGet() ? HttpMethod.GET : HttpMethod.POST);
        // Every request carries this header.
        httpRequest.addHeader("3rabbitz-Fetch", "true");
        if (request != null) {
            httpRequest.addHeader("Content-Type", "application/json; charset=UTF-8");
            httpRequest.setJsonBody(request);
        }
        return httpRequest.toJson();
    }

}
