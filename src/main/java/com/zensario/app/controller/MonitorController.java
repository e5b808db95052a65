/*
 * Admin endpoints for server monitoring. Each one throws IllegalStateException when
 * SUPPORT_MONITORING is off. values returns a live snapshot for today or a stored JSON file for an
 * earlier day, save asks Monitoring to store yesterday's data, and gc requests a garbage
 * collection.
 */
package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.monitor.Monitoring;
import com.zensario.json.JsonObject;
import com.zensario.util.MfDate;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class MonitorController extends BaseController {

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load() {
        // The switch is checked in every method, so direct requests are refused even though the
        // menu also hides the link when monitoring is off.
        if (Preference.SUPPORT_MONITORING.isFalse())
            throw new IllegalStateException();
        JsonObject model = new JsonObject();
        return new ViewResult("ServerMonitor", model);
    }

    @AccessControl2(roles = Role.ADMIN)
    public void values(String date) {
        if (Preference.SUPPORT_MONITORING.isFalse())
            throw new IllegalStateException();
        // A blank date or today's date returns the in-memory snapshot. Dashes are removed before
        // the comparison, so both the dashed form and the compact form of today's date match.
        if (StringUtils.isBlank(date) || MfDate.today().toCompactString().equals(date.replace("-", ""))) {
            writeJson(Monitoring.snapshot());
        } else {
            // Other dates are read from the stored file and streamed as UTF-8 JSON. If no file
            // exists, an empty JSON object is returned, so the client still gets valid JSON.
            File file = Monitoring.getFile(date);
            if (file.exists()) {
                sendFileAs(file.getName(), file, "application/json; charset=UTF-8", file.length());
            } else {
                writeJson(new JsonObject());
            }
        }
    }

    @AccessControl2(roles = Role.ADMIN)
    public void save() {
        if (Preference.SUPPORT_MONITORING.isFalse())
            throw new IllegalStateException();
        Monitoring.saveYesterday();
    }

    @AccessControl2(roles = Role.ADMIN)
    public void gc() {
        if (Preference.SUPPORT_MONITORING.isFalse())
            throw new IllegalStateException();
        // Runtime.gc only asks the JVM to run a collection; it does not guarantee one.
        Runtime.getRuntime().gc();
    }
}
