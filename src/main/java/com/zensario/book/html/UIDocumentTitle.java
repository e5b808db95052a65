/*
 * Writes a breadcrumb title for a document. The document's projects come first, from the outermost
 * down, each followed by an arrow icon, and the document's own title follows in bold. Templates
 * get no output, and articles get none unless they belong to a project.
 */
package com.zensario.book.html;

import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DocumentType;
import com.zensario.html.component.UIComponent;
import com.zensario.project.Project;

import java.util.ArrayList;
import java.util.List;

public class UIDocumentTitle extends UIComponent<UIDocumentTitle> {

    private final Book book;

    public UIDocumentTitle(Book book) {
        this.book = book;
    }

    @Override
    public final void renderTo(XmlWriter html) {
        if (book.getType() == DocumentType.TEMPLATE) {
            return;
        }

        List<Project> projects = getProjects();

        if (book.isArticle() && projects.isEmpty()) {
            return;
        }

        html.openTag("ui-document-title");

        projects.forEach(project -> {
            html.openTag("b")
                    .appendText(project.getFormattedName(TextMode.REMOVE_MD))
                    .openTag("/b");

            html.openTag("ui-icon")
                    .appendText("keyboard_arrow_right")
                    .openTag("/ui-icon");
        });

        html.openTag("b")
                .appendText(book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD))
                .openTag("/b");

        html.openTag("/ui-document-title");
    }

    private List<Project> getProjects() {
        List<Project> list = new ArrayList<>();

        Project project = book.getProject();

        // Walks up the parent links and inserts each project at the front, so the root comes
        // first. For example, a book in C, whose parent is B under A, gives A, B, C.
        while (project != null) {
            list.add(0, project);
            project = project.getParent();
        }

        return list;
    }
}
