/*
 * Writes a controller result's toString text through WebUtils.writeJson. ControllerInvoker uses it
 * for Boolean results, which come out as true or false.
 */
package com.zensario.base.controller;

import com.zensario.base.web.WebUtils;

import javax.servlet.http.HttpServletResponse;

final class TextResultWriter extends ResultWriter {

    @Override
    final void write(HttpServletResponse response, Object result) {
        WebUtils.writeJson(response, result.toString());
    }

}
