package com.zensario.html;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.WebBean;

public abstract class Html implements WebBean {

    /**
     * Returns an HTML string representation of this object.
     *
     * @return an HTML string
     */
    public String render() {
        // Renders into a fresh writer each call, so repeated calls never share output.
        XmlWriter builder = new XmlWriter();
        renderTo(builder);
        return builder.toString();
    }

    /**
     * Renders this object to a writer
     *
     * @param builder a writer
     */
    public void renderTo(XmlWriter builder) {
    }

    @Override
    public String toString() {
        // Delegates to render, so string concatenation and logging produce HTML markup.
        return render();
    }

}
