package com.zensario.base.controller;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the value a controller method returned to the response; ControllerInvoker picks one by
 * the exact class of the value.
 */
abstract class ResultWriter {

    /**
     * The result has the class this writer was picked for, so subclasses cast it without checking.
     */
    abstract void write(HttpServletResponse response, Object result);

}
