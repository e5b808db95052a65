/*
 * Provides admin-only SQL monitoring endpoints, each a thin call to a static tool. load opens the
 * SqlMonitor view and get returns SqlMonitor's data as a JSON array. clear calls its reset, and
 * monitor returns MonitoredConnection's statistics object.
 */
package com.zensario.system.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.MonitoredConnection;
import com.zensario.base.tool.sql.SqlMonitor;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

public class SqlMonitorController extends BaseController {
    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load() {
        return new ViewResult("SqlMonitor");
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonArray get() {
        return SqlMonitor.toJson();
    }

    @AccessControl2(roles = Role.ADMIN)
    public void clear() {
        SqlMonitor.reset();
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonObject monitor() {
        return MonitoredConnection.getStatistics();
    }
}
