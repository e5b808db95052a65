/*
 * Writes a controller result chosen for its class as a JsonArray to the response as JSON.
 */
package com.zensario.base.controller;

import com.zensario.base.web.WebUtils;
import com.zensario.json.JsonArray;

import javax.servlet.http.HttpServletResponse;

final class JsonArrayWriter extends ResultWriter {

    @Override
    final void write(HttpServletResponse response, Object result) {
        WebUtils.writeJson(response, (JsonArray) result);
    }

}
