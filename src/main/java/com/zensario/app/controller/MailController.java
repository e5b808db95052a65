/*
 * Serves admin-only endpoints for stored mail records: a list view, a JSON page of records that
 * can be filtered by state and sorted, deletion of a single record, and an HTML preview of a
 * chapter with the current user's name and email filled in. Each endpoint is independent and keeps
 * no shared state.
 */
package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.html.ChapterHtmlRenderer;
import com.zensario.base.tool.mail.Mail;
import com.zensario.base.tool.mail.MailState;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextUtils;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.SortType;

import java.util.logging.Logger;

public class MailController extends BaseController {

    private static final Logger logger = Logger.getLogger(MailController.class.getName());

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load() {
        return new ViewResult("Mails");
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonObject page(JsonObject parameters) {
        // A page number of 0 is treated as the first page, so paging is 1-based.
        int pageNumber = parameters.getInt("page");
        if (pageNumber == 0)
            pageNumber = 1;

        Condition condition = new Condition();
        // The default "all" adds no filter. Any other value is upper-cased and must name a
        // MailState constant, or valueOf throws IllegalArgumentException; for example "pending" is
        // looked up as "PENDING".
        String state = parameters.getStringOrDefault("state", "all");
        if (!"all".equals(state))
            condition.addEqual("R_STATE", MailState.valueOf(state.toUpperCase()));

        // The sort field comes from "id" (default createTime) and is passed through
        // TextUtils.toSnakeCase to get a column name. sortMode is upper-cased, so "asc" works, and
        // it defaults to descending.
        OrderBy orderBy = new OrderBy(TextUtils.toSnakeCase(parameters.getStringOrDefault("id", "createTime")),
                SortType.valueOf(parameters.getStringOrDefault("sortMode", "DESC").toUpperCase()));

        return ModelQueries.paginate(Mail.class, condition, orderBy, pageNumber).toJson(JsonMode.SIMPLE);
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN)
    public void remove(User user, Mail mail) {
        mail.delete();
        // The id is read after delete() only to name the removed record in the log. Because the
        // method is @Transactional, the deletion commits with the rest of the call.
        logger.info(String.format("Mail(%s)_removed_by_%s", mail.getId(), user));
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult sample() {
        return new ViewResult("MailSample");
    }

    @AccessControl2(roles = Role.ADMIN)
    public String getSample(User user, Chapter chapter) {
        // The chapter is rendered with the requesting admin's own name and email substituted for
        // the userName and email placeholders, so the preview shows how a real mail would look.
        ChapterHtmlRenderer renderer = new ChapterHtmlRenderer(chapter);
        renderer.addReplacement("userName", user.getName());
        renderer.addReplacement("email", user.getEmail());
        return renderer.renderHtml();
    }
}
