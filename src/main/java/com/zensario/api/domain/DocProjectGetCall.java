/*
 * Returns the project of one document after checking the id, the document and the API's access;
 * each failing check ends the call with its own error.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonMode;
import com.zensario.model.Model;

import org.apache.commons.lang3.StringUtils;

public class DocProjectGetCall extends ApiRequestHandler
{
    @Override
    public void execute()
    {
        String docId = getParameter("docId");
        if (StringUtils.isBlank(docId)) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "docId");
            return;
        }

        Book book = BookUtils.findBookById(docId);
        if (book == null) {
            addError(ErrorType.DOC_NOT_EXIST);
            return;
        }

        if (!api.isDocAvailable(book.getId())) {
            addError(ErrorType.API_HAS_NOT_DOC);
            return;
        }

        Model project = book.getProject();
        // A document with no project gives a response with no "project" key rather than an error.
        if (project != null) {
            putValue("project", project.toJson(JsonMode.API));
        }
    }

}
