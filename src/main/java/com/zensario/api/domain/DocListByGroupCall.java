/*
 * Answers the API request for a group's documents: it resolves the group by its group id, selects
 * books through an access-control subquery ordered by title, and keeps only those this Api may
 * serve.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.GroupService;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

/**
 * Lists, by title, the documents a group is granted as owner, collaborator or reviewer, limited to
 * the documents of this Api.
 */
public class DocListByGroupCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkParameter("groupId", true, 30);
        if (hasErrors()) {
            return;
        }
        // Only the first group found with that group id is used.
        Group group = GroupService.findFirstGroupByGroupId(getParameter("groupId"));
        if (group == null) {
            addError(ErrorType.GROUP_NOT_EXIST);
            return;
        }

        JsonArray bookList = new JsonArray();
        ModelQueries.forEach(Book.class, condition -> {
            // A book qualifies when its id is the subject of an access-control row whose accessor
            // is the group's internal id; as an IN subquery, a book holding several of the roles
            // is still listed once.
            condition.addInSubquery("R_ID", "R_SUBJECT", "ACCESS_CONTROL", access -> {
                access.addEqual("R_ACCESSOR", group.getId());
                access.addInValues("R_TYPE", AccessControlType.BOOK_OWNER,
                        AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER);
            });
        }, OrderBy.asc("R_TITLE"), book -> {
            // The Api filter runs per row after the query, so the list may be shorter than the
            // query result but keeps title order.
            if (api.isBookAvailable(book)) {
                bookList.addValue(book.toJson(JsonMode.API_LIST));
            }
        });
        putValue("documents", bookList);
    }
}
