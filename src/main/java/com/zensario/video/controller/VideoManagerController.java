/*
 * Form and save handlers for books of type VIDEO. create and update build the VideoForm model, and
 * save creates or updates a Book from the posted JSON. An existing book needs BOOK_OWNER access,
 * is saved, and has its owners synced. A new book must pass the video book quota and the license
 * quota, then gets type VIDEO, and the saving user becomes its BOOK_OWNER.
 */
package com.zensario.video.controller;

import com.zensario.AppType;
import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.license.InvalidLicenseType;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookOwnershipSync;
import com.zensario.book.domain.BookQuota;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.page.WebPage;
import com.zensario.html.page.LicenseErrorPage;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.AccessControlHelper;
import com.zensario.project.Project;
import com.zensario.quota.LicenseQuota;
import com.zensario.util.AppUtils;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class VideoManagerController extends BaseController {

    /**
     * In service mode only admins may create a book. Otherwise the license quota for the BOOK app
     * must have capacity, else the license error page is returned. The form itself comes from
     * update(null), which fills in defaults for a new book.
     */
    @AccessControl2(roles = Role.WRITER)
    public ViewResult create(User user) {
        if (AppUtils.isServiceMode() && !user.isAdmin()) {
            throw ErrorType.ERROR_401.newException();
        } else {
            LicenseQuota licenseQuota;
            if (!(licenseQuota = LicenseQuota.forApp(AppType.BOOK)).hasCapacity()) {
                return new LicenseErrorPage(ErrorType.EXCEED_BOOK_LIMIT).getPageRunner();
            }
            return update(null);
        }
    }

    @AccessControl2(
        roles = Role.WRITER,
        handler = BookAccessHandler.class,
        accessTypes = {AccessControlType.BOOK_OWNER}
    )
    public ViewResult update(Book book) {
        JsonObject jsonObject = new JsonObject();
        // An existing book is sent in FORM mode. A new one instead gets baseOption flags taken
        // from the global preferences.
        if (book != null) {
            jsonObject.putValue("book", book.toJson(JsonMode.FORM));
        } else {
            // defaults for a new book
            jsonObject.putObject("baseOption", object -> {
                object.putBoolean("supportComment", Preference.SUPPORT_COMMENT.getBoolean());
                object.putBoolean("supportSharing", Preference.SUPPORT_SHARING.getBoolean());
                object.putBoolean("disableAccessOfCrawler", Preference.DISABLE_ACCESS_OF_CRAWLER.getBoolean());
            });
        }
        // Project and library choices are sent only outside service mode or to admins; the project
        // tree is built from an empty list.
        if (!AppUtils.isServiceMode() || RequestContext.requireUser().isAdmin()) {
            jsonObject.putValue("projects", Project.toTreeArray(Collections.emptyList()));
            jsonObject.putValue("libraries", Library.getArray());
        }
        jsonObject.putValue("csses", WebPage.getCssArray());
        jsonObject.putValue("pages", WebPage.getPagesArray());
        return new ViewResult("VideoForm", jsonObject);
    }

    @Transactional
    public JsonObject save(User user, final JsonObject jsonObject) {
        String id;
        Book book;
        // A blank id means a new, unsaved Book; any other id is looked up.
        book = StringUtils.isBlank(id = jsonObject.getString("id")) ? new Book() : BookUtils.findBookById(id);
        // The owner check applies only to stored books; new books are limited by the quotas
        // further down.
        if (book.isPersistent() && !AccessControlHelper.hasAccess(book, AccessControlType.BOOK_OWNER)) {
            throw ErrorType.ERROR_401.newException();
        }
        book.setTitle(jsonObject.getString("title"));
        book.setSubtitle(jsonObject.getString("subtitle"));
        book.setAuthor(jsonObject.getString("author"));
        book.setSubject(jsonObject.getString("subject"));
        book.setLocale(jsonObject.getLocale());
        book.setAttribute("R_PROJECT_ID", jsonObject.getString("project"));
        book.setAttribute("R_LIBRARY_ID", jsonObject.getString("library"));
        book.setAttribute("R_CSS_ID", jsonObject.getString("css"));
        book.setAttribute("R_FOOTER_PAGE_ID", jsonObject.getString("footerPage"));
        // The book config is given as name/value pairs, taking the three flags from isTrue and the
        // theme settings as strings.
        book.setConfig(
            "support_comment", jsonObject.isTrue("supportComment"),
            "support_sharing", jsonObject.isTrue("supportSharing"),
            "disable_access_of_crawler", jsonObject.isTrue("disableAccessOfCrawler"),
            "theme_color", jsonObject.getString("themeColor"),
            "accent_color", jsonObject.getString("accentColor"),
            "theme_image", jsonObject.getString("themeImage")
        );
        if (book.isPersistent()) {
            book.save();
            new BookOwnershipSync(book).syncOwners();
        } else {
            BookQuota bookQuota;
            // The video book quota is checked before the license quota. Its error message carries
            // both the book limit and the visual limit. Only when both checks pass is the book
            // typed VIDEO and saved.
            if (!(bookQuota = new BookQuota(DocumentType.VIDEO)).canCreate()) {
                throw ErrorType.DEMO_LICENSE_ERROR
                    .newExceptionWithMessage(
                        I18n.translateWithArgs(
                            "label.book_creation_limit",
                            bookQuota.getBookLimit(),
                            bookQuota.getVisualLimit()
                        )
                    );
            }
            LicenseQuota licenseQuota;
            if (!(licenseQuota = LicenseQuota.forApp(AppType.BOOK)).hasCapacity()) {
                throw ErrorType.EXCEED_BOOK_LIMIT
                    .newExceptionWithMessage(InvalidLicenseType.EXCEED_BOOK_LIMIT.getMsg());
            }
            book.setType(DocumentType.VIDEO);
            book.save();
            // Granting BOOK_OWNER to the creator lets that user pass the owner check on later
            // saves of this book.
            AccessControlHelper.grant(AccessControlType.BOOK_OWNER, book, user);
        }
        return book.toJson(JsonMode.SIMPLE);
    }
}
