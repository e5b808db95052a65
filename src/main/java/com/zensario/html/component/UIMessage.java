/*
 * Wraps a text message in a ui-message element, written between its opening and closing tags.
 */
package com.zensario.html.component;

import com.zensario.base.tool.text.XmlWriter;

public class UIMessage extends UIComponent<UIMessage> {

    private final String message;

    public UIMessage(String message) {
        this.message = message;
    }

    @Override
    public final void renderTo(XmlWriter builder) {
        builder.openTag("ui-message")
            .appendText(message)
            .openTag("/ui-message");
    }

}
