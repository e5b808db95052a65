/*
 * Writes a controller result chosen for its class as a JsonObject to the response as JSON text.
 */
package com.zensario.base.controller;

import com.zensario.base.web.WebUtils;
import com.zensario.json.JsonObject;

import javax.servlet.http.HttpServletResponse;

final class JsonObjectWriter extends ResultWriter {

    @Override
    final void write(HttpServletResponse response, Object result) {
        WebUtils.writeJson(response, (JsonObject) result);
    }

}
