/*
 * Copies chapter elements, possibly from another book or a template, into a chapter between two
 * adjacent elements, and returns the rendered HTML plus the new IDs. copy holds the chapter's
 * editor lock and resolves the source book through findSourceBook. Around each lookup and
 * duplicate it swaps the request's cached model between the source book and the current book. All
 * copies go into one CreateCommand, which is pushed to the editor history after the chapter
 * content is refreshed, so the whole paste is recorded as a single history entry.
 */
package com.zensario.editor.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.AliasValidator;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.ElementPositionChecker;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.history.CreateCommand;
import com.zensario.book.editor.history.HistoryRegistry;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;
import com.zensario.theme.numbering.NumberingContext;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class EditorCopyController extends BaseController {

    @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public JsonObject copy(Chapter chapter, JsonObject params) {
        JsonObject data = new JsonObject();

        EditorLockRegistry.runWithLock(chapter, () -> {
            try {
                String id1 = params.getString("previous_id");
                String id2 = params.getString("next_id");

                ElementPositionChecker elementOrder = new ElementPositionChecker(chapter);
                StringBuilder html = new StringBuilder();

                // The insertion point must be two neighbouring elements; otherwise the request
                // fails before anything is duplicated.
                if (!elementOrder.isAdjacentPair(id1, id2)) throw ErrorType.ELEMENT_UNLINKED.newException();

                CreateCommand command = new CreateCommand(id1, id2);

                Book currentBook = Objects.requireNonNull(RequestContext.getModel(Book.class));
                // May be a stored book or a template book built on the fly; see findSourceBook.
                Model sourceBook = findSourceBook(chapter, params);

                boolean sameBook = currentBook.getId().equals(sourceBook.getId());
                AliasValidator aliasValidator = new AliasValidator(currentBook);

                // params.value.id is an array of source element IDs, copied in array order.
                JsonArray array = Objects.requireNonNull(params.getObject("value").getArray("id"));
                for (int i = 0; i < array.size(); i++) {
                    String eid = array.getItems().get(i).toString();

                    // Element lookup resolves against the request's cached book, so the source
                    // book is cached before the lookup and the current book is restored after
                    // duplicate; both steps run once per element.
                    RequestContext.cacheModel(sourceBook);
                    ChapterElement ce1 = ChapterElementHelper.findElement(eid);

                    if (ce1 == null) throw ErrorType.ELEMENT_REMOVED.newException();

                    ChapterElement ce2 = ce1.duplicate(chapter);
                    RequestContext.cacheModel(currentBook);

                    // Aliases are carried over only across books, and are dropped again when the
                    // alias is not valid in the current book; within the same book no alias is set
                    // here.
                    if (!sameBook && StringUtils.isNotBlank(ce1.getAlias())) {
                        ce2.setAlias(ce1.getAlias());
                        if (!aliasValidator.isValidAlias(ce2)) ce2.setAlias(null);
                    }

                    ce2.recordChange(id1, id2, false);

                    html.append(RendererFactory.create(ce2).toEditHtml());

                    data.getOrCreateArray("values").addString(ce2.getId());

                    // Each copy becomes the previous neighbour of the next one, which keeps the
                    // source order. Example: copying [a, b] between p and n places a' between p
                    // and n, then b' between a' and n.
                    id1 = ce2.getId();
                    command.addElement(ce2);
                }

                chapter.updateContent();
                HistoryRegistry.getInstance().push(command, request);

                data.putString("html", html.toString());

            } finally {
                // Closes the numbering context even when a copy throws.
                NumberingContext.closeContext();
            }
        });

        return data;
    }

    /**
     * Resolves params.value.bookId by looking for a stored book first. If none exists, an ID equal
     * to the chapter's own book ID on a template chapter, or the ID of a template-directory
     * project, yields a generated template book; otherwise the method returns null.
     */
    private Model findSourceBook(Chapter chapter, JsonObject requestJson) {
        String value = requestJson.getObject("value").getString("bookId");
        Model book = BookUtils.findBookById(value);

        if (book == null && value != null) {
            if (value.equals(chapter.getBookId()) && chapter.getType() == ChapterType.TEMPLATE) {
                book = BookUtils.createTemplateBook(chapter);
            } else {
                Project project = ModelQueries.findById(Project.class, value);
                if (project != null && project.getType() == ProjectType.TEMPLATE_DIRECTORY) {
                    book = BookUtils.createTemplateBook(project);
                }
            }
        }

        return book;
    }

}
