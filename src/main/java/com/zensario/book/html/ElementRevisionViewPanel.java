/*
 * Renders the edit-mode HTML of a chapter element as it stood at one stored revision.
 */
package com.zensario.book.html;

import com.zensario.base.web.html.WebComponent;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.model.Model;

public class ElementRevisionViewPanel extends WebComponent {

    private final Model model;
    private final String revisionId;

    public ElementRevisionViewPanel(ChapterElement element, String revisionId) {
        this.model = element;
        this.revisionId = revisionId;
    }

    @Override
    public String getText() {
        return getDiffResult().toString();
    }

    private StringBuilder getDiffResult() {
        StringBuilder html = new StringBuilder();

        // The revision id is parsed with Long.valueOf and passed as the time to look up. It must
        // therefore be a decimal number, or NumberFormatException is thrown before any rendering.
        ChapterElement element = model.getRevisionAtTime(Long.valueOf(revisionId));

        html.append(RendererFactory.create(element).toEditHtml());

        return html;
    }
}
