/*
 * Shows a proofreading note in the editor: a header with the creator and formatted update time,
 * the note text inside a scrollable pre, and a view-detail link.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.util.AppUtils;

/**
 * Proofreading renderer.
 *
 */
public final class ProofreadingRenderer extends BaseElement {

    @Override
    protected final void writeContent(final ChapterElement element, final XmlWriter out) {
        final String content = element.getContent();
        // The pattern matches each newline character and turns it into a br tag. The content must
        // be non-null, or this call throws.
        final String html = content.replaceAll("\\\n", "<br>");

        out.openTag("p")
                .appendText("&lt;Proofreading by " + element.getCreator() + " " + AppUtils.formatDateTime(element.getUpdateTimeInMillis()) + "&gt;")
                .openTag("/p");
        out.openTag("pre", "class", "mouseover-scrollbar")
                .appendText(html)
                .openTag("/pre");
        out.openTag("a", "href", "#", "class", "view_proofreading")
                .appendI18n("label.view_detail")
                .appendText("...")
                .openTag("/a");
    }
}
