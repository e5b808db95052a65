/*
 * Writes an integer result as the JSON number text that String.valueOf gives, so 42 is written as
 * 42.
 */
package com.zensario.base.controller;

import com.zensario.base.web.WebUtils;

import javax.servlet.http.HttpServletResponse;

final class IntegerWriter extends ResultWriter {

    /**
     * Writes the number as a JSON number.
     */
    @Override
    final void write(HttpServletResponse response, Object result) {
        WebUtils.writeJson(response, String.valueOf(result));
    }

}
