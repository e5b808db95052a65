/*
 * Returns one document as API JSON after checking that the id is given, that the document exists
 * and that the API may reach it; each failing check ends the call with its own error.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.BookUtils;
import com.zensario.json.JsonMode;
import com.zensario.model.Model;

import org.apache.commons.lang3.StringUtils;

public class DocGetCall extends ApiRequestHandler
{
    @Override
    public void execute()
    {
        String bookId = getParameter("docId");
        if (StringUtils.isBlank(bookId)) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "docId");
            return;
        }

        Model book = BookUtils.findBookById(bookId);
        if (book == null) {
            addError(ErrorType.DOC_NOT_EXIST);
            return;
        }

        if (!api.isDocAvailable(book.getId())) {
            addError(ErrorType.API_HAS_NOT_DOC);
            return;
        }

        putValue("document", book.toJson(JsonMode.API));
    }

}
