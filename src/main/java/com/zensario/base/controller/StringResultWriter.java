package com.zensario.base.controller;

import com.zensario.base.web.WebUtils;

import javax.servlet.http.HttpServletResponse;

final class StringResultWriter extends ResultWriter {

    /**
     * Writes the string as the response body (an id, or an HTML fragment).
     */
    @Override
    final void write(HttpServletResponse response, Object result) {
        WebUtils.writeHtml(response, (String) result);
    }

}
