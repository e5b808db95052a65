/*
 * Exposes the work manager through controller actions. load and all return the summary list of
 * registered works to admins, and monitor reports one work's status by uuid to anyone.
 */
package com.zensario.work.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonConverter;
import com.zensario.work.Work;
import com.zensario.work.WorkManager;

public class WorkController extends BaseController {

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load() {
        JsonObject json = new JsonObject();

        json.putValue("works", all());

        return new ViewResult("Work", json);
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonArray all() {
        // get works
        return WorkManager.instance.listWorks();
    }

    @AccessControl2(allowAnonymous = true)
    public JsonObject monitor(String uuid) {
        // getWork removes a completed work from the manager during this call, so a later monitor
        // of the same uuid gets the completed placeholder.
        Work work = WorkManager.instance.getWork(uuid);

        // An unknown work is reported as completed.
        return work == null ? JsonConverter.buildObject(json -> json.putBoolean("completed", true)) : work.toJson();
    }
}
