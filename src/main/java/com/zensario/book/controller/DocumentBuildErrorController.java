/*
 * Takes an element id from the URL and redirects an editor to that element inside the chapter
 * editor, answering 404 when no element matches.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.model.Model;

public class DocumentBuildErrorController extends BaseController {

    @AccessControl2(roles = {Role.EDITOR})
    public void load() {
        String id = pathSegment(2);
        // An id such as "x_abc" keeps only the part after the first underscore, "abc"; an id
        // without "_" is used unchanged.
        if(id.contains("_")) {
            id = id.substring(id.indexOf("_") + 1);
        }
        Model element = ChapterElementHelper.findElement(id);
        if(element == null) {
            throw ErrorType.ERROR_404.newException();
        }
        // The chapter id read from the element opens the editor, and the element id becomes the
        // anchor.
        redirect(String.format("/r/editor/edit/%s#%s", element.getAttribute("R_CHAPTER_ID"), id));
    }
}
