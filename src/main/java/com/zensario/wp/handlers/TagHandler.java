/*
 * Base for tag handlers; setSource must supply the page context before process runs, because
 * subclasses read it through source.
 */
package com.zensario.wp.handlers;

import com.zensario.json.JsonObject;
import com.zensario.wp.convert.PageContext;

public abstract class TagHandler {

    protected PageContext source;

    public final void setSource(PageContext source) {
        this.source = source;
    }

    public abstract void process(JsonObject node);
}
