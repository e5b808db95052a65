package com.zensario.base.controller;

import com.zensario.base.web.WebUtils;

import javax.servlet.http.HttpServletResponse;

final class ViewResultWriter extends ResultWriter {

    /**
     * Writes the view name and its data as one JSON object.
     */
    @Override
    final void write(HttpServletResponse response, Object result) {
        WebUtils.writeJson(response, ((ViewResult) result).toJson());
    }

}
