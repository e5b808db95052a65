/*
 * Serves the blog editor: create and update render the BlogForm view, save stores the submitted
 * form as a blog-type Book, and getHtml and updateHtml read and write the blog's HTML body. create
 * checks two limits before delegating to update with no book, so a new form gets its defaults from
 * preferences rather than from a stored book. save either loads an existing book after an owner
 * check or builds a new one, checks quota and license capacity again at that point, and grants the
 * saving user ownership. The HTML body lives either in the book's subject or, when the subject
 * holds a "wp:" reference, in a separate WebPage.
 */
package com.zensario.blog.controller;

import com.zensario.AppType;
import com.zensario.AppVersion;
import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.license.InvalidLicenseType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.blog.view.Blog;
import com.zensario.book.BookUtils;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookOwnershipSync;
import com.zensario.book.domain.BookQuota;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.page.WebPage;
import com.zensario.html.page.LicenseErrorPage;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.AccessControlHelper;
import com.zensario.project.Project;
import com.zensario.quota.LicenseQuota;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeType;
import com.zensario.util.AppUtils;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class BlogManagerController extends BaseController {

    @AccessControl2(roles = Role.WRITER)
    public ViewResult create() {
        // The blog quota is checked before the license capacity, so a user over both limits sees
        // the Error view with the book and visual limits, not the license error page.
        final BookQuota bookQuota = new BookQuota(DocumentType.BLOG);
        if (!bookQuota.canCreate()) {
            final JsonObject data = new JsonObject();
            data.putEnum("error", ErrorType.DEMO_LICENSE_ERROR);
            data.putInt("book", bookQuota.getBookLimit());
            data.putInt("visual", bookQuota.getVisualLimit());
            return new ViewResult("Error", data);
        }

        final LicenseQuota quota = LicenseQuota.forApp(AppType.BOOK);
        if (!quota.hasCapacity()) {
            return new LicenseErrorPage(ErrorType.EXCEED_BOOK_LIMIT).getPageRunner();
        }
        // Passing null makes update fill the form with preference defaults instead of a stored
        // book's values.
        return update(null);
    }


    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public ViewResult update(final Book book) {
        final JsonObject data = new JsonObject();
        // An existing book supplies its own form values; only a new form gets the four baseOption
        // flags read from preferences.
        if (book != null) {
            data.putValue("book", book.toJson(JsonMode.FORM));
        } else {
            data.putObject("baseOption", options -> {
                options.putBoolean("indentAfterHeading", Preference.INDENT_AFTER_HEADING.getBoolean());
                options.putBoolean("supportComment", Preference.SUPPORT_COMMENT.getBoolean());
                options.putBoolean("supportSharing", Preference.SUPPORT_SHARING.getBoolean());
                options.putBoolean("disableAccessOfCrawler", Preference.DISABLE_ACCESS_OF_CRAWLER.getBoolean());
            });
        }
        // Projects and libraries are offered to everyone outside service mode, but only to admins
        // inside it; otherwise the form gets neither key.
        if (!AppUtils.isServiceMode() || RequestContext.requireUser().isAdmin()) {
            data.putValue("projects", Project.toTreeArray(Collections.emptyList()));
            data.putValue("libraries", Library.getArray());
        }

        data.putValue("themes", Theme.listByType(ThemeType.WEB));
        data.putValue("csses", WebPage.getCssArray());
        data.putValue("pages", WebPage.getPagesArray());
        return new ViewResult("BlogForm", data);
    }


    @Transactional
    public JsonObject save(final User user, final JsonObject param) {
        final Book book;
        final String id = param.getString("id");
        // A blank or absent id means a new book; any other id must belong to a book the caller
        // owns, or the request fails with a 401 error.
        if (StringUtils.isBlank(id)) {
            book = new Book();
        } else {
            book = BookUtils.findBookById(id);
            if (!AccessControlHelper.hasAccess(book, AccessControlType.BOOK_OWNER)) {
                throw ErrorType.ERROR_401.newException();
            }
        }
        // Every field is overwritten from the submitted form on each save.
        book.setTitle(param.getString("title"));
        book.setSubtitle(param.getString("subtitle"));
        book.setAuthor(param.getString("author"));
        book.setSubject(param.getString("subject"));
        book.setLocale(param.getLocale("locale"));
        book.setAttribute("R_PROJECT_ID", param.getString("project"));
        book.setAttribute("R_LIBRARY_ID", param.getString("library"));
        book.setAttribute("R_WEB_THEME_ID", param.getString("theme"));
        book.setAttribute("R_CSS_ID", param.getString("css"));
        book.setAttribute("R_FOOTER_PAGE_ID", param.getString("footerPage"));
        // The config takes alternating key and value arguments; the four flags come from isTrue,
        // while colors, image and icon are stored as plain strings.
        book.setConfig("indent_after_heading", param.isTrue("indentAfterHeading"),
            "support_comment", param.isTrue("supportComment"),
            "support_sharing", param.isTrue("supportSharing"),
            "disable_access_of_crawler", param.isTrue("disableAccessOfCrawler"),
            "theme_color", param.getString("themeColor"),
            "accent_color", param.getString("accentColor"),
            "theme_image", param.getString("themeImage"),
            "icon", param.getString("icon"));

        // Existing books are saved and their owners re-synced, and no quota is checked; the limits
        // below apply only when a new book is created.
        if (book.isPersistent()) {
            book.save();
            new BookOwnershipSync(book).syncOwners();
        } else {
            // These checks repeat the ones in create because save can be called without passing
            // through the create form first.
            final BookQuota bookQuota = new BookQuota(DocumentType.BOOK);
            if (!bookQuota.canCreate()) {
                final String msg = I18n.translateWithArgs("label.book_creation_limit", bookQuota.getBookLimit(), bookQuota.getVisualLimit());
                throw ErrorType.DEMO_LICENSE_ERROR.newExceptionWithMessage(msg);
            }

            final LicenseQuota quota = LicenseQuota.forApp(AppType.BOOK);
            if (!quota.hasCapacity()) {
                final String msg = InvalidLicenseType.EXCEED_BOOK_LIMIT.getMsg();
                throw ErrorType.EXCEED_BOOK_LIMIT.newExceptionWithMessage(msg);
            }

            // The blog type is set only on creation, so saving an existing book never changes its
            // type.
            book.setType(DocumentType.BLOG);
            book.save();
            // Only the user who creates the book is granted ownership.
            AccessControlHelper.grant(AccessControlType.BOOK_OWNER, book, user);
        }
        return book.toJson(JsonMode.SIMPLE);
    }


    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public JsonObject getHtml(final Book book) {
        return JsonConverter.buildObject(object -> {
            // The code is resolved from the subject by Blog, and the editor version is sent along
            // for the client's HTML editor.
            object.putString("code", Blog.resolveSubjectHtml(book));
            object.putString("monacoEditorVersion", AppVersion.getMonacoEditorVersion());
        });
    }


    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    @Transactional
    public void updateHtml(final Book book, final JsonObject param) {
        final String html = param.getString("html");
        final String subject = book.getSubject();
        // a subject of the form "wp:<id>" refers to a web page that holds the html
        if (subject != null && subject.startsWith("wp:")) {
            // replace drops every "wp:" in the subject, so "wp:42" looks up page "42"; if no page
            // is found, the submitted html is discarded and nothing is saved.
            final WebPage webPage = WebPage.findById(subject.replace("wp:", ""));
            if (webPage != null) {
                webPage.setHtml(html);
                webPage.save();
            }
        } else {
            // With no page reference, the html itself becomes the book's subject, so a later
            // getHtml resolves it from there.
            book.setSubject(html);
            book.save();
        }
    }
}
