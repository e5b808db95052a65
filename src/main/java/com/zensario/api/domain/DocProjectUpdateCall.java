/*
 * Writes the given projectId onto a document after checking the id, the document and the API's
 * access. A blank projectId skips the project lookup and is stored as it stands, while a non-blank
 * one must name an existing project.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;

import org.apache.commons.lang3.StringUtils;

public class DocProjectUpdateCall extends ApiRequestHandler
{
    @Override
    public void execute()
    {
        checkRequired("id", true);

        Book book = null;
        if (!hasErrors()) {
            book = BookUtils.findBookById(getParameter("id"));
            if (book == null) {
                addError(ErrorType.DOC_NOT_EXIST);
            } else {
                if (!api.isBookAvailable(book)) {
                    addError(ErrorType.API_HAS_NOT_DOC);
                }
            }
        }

        if (hasErrors()) {
            return;
        }

        String projectId = getParameter("projectId");
        if (StringUtils.isNotBlank(projectId)) {
            Project project = ModelQueries.findById(Project.class, projectId);
            if (project == null) {
                addError(ErrorType.PROJECT_NOT_EXIST);
                return;
            }
        }

        // book is non-null here, because a missing or unreachable document stops the call at the
        // check above.
        book.setAttribute("R_PROJECT_ID", projectId);
        book.save();
    }

}
