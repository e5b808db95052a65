/*
 * Emits a script element whose body is the given code, optionally built first by String.format.
 */
package com.zensario.html.component;

import com.zensario.base.tool.text.XmlWriter;

public class UIScript extends UIComponent<UIScript> {

    private final StringBuilder script;

    public UIScript(String script) {
        this.script = new StringBuilder(script);
    }

    /**
     * Formats before delegating, so a literal % in script must be doubled.
     */
    public UIScript(String script, Object... arguments) {
        this(String.format(script, arguments));
    }

    @Override
    public final void renderTo(XmlWriter builder) {
        builder.openTag("script")
            .appendObject(script)
            .openTag("/script");
    }

}
