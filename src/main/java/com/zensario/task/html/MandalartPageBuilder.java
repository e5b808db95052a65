/*
 * Builds the Mandalart web page for one book: a titled page with analytics, the module's scripts,
 * styles and favicon, and a JSON options object. The options hold the book logo, the book, its
 * comment setting and, when a user is signed in, that user and whether they may edit. They are
 * passed to a script that starts MandalartController.
 */
package com.zensario.task.html;

import com.zensario.ModuleType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.LogoHelper;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ExportType;
import com.zensario.html.Web;
import com.zensario.html.layout.FaviconHelper;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MandalartPageBuilder
{
    private static final Logger logger = Logger.getLogger(MandalartPageBuilder.class.getName());

    private final Book book;

    public MandalartPageBuilder(final Book book)
    {
        this.book = book;
    }

    public final Page build()
    {
        // Any failure, Errors included, is logged as SEVERE and rethrown wrapped in a
        // RuntimeException.
        try
        {
            // The title is the book's plain title with Markdown removed.
            final Page page = new Page(book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD), book.getLocale())
                .enableAnalytics();

            page.addWebScripts(Web.WEB, Web.MANDALART);
            page.addWebStyles(Web.WEB, Web.MANDALART);
            page.applyModule(ModuleType.MANDALART);
            new FaviconHelper().setFavicon(page, null);

            final JsonObject object = ModuleType.MANDALART.createOption();

            LogoHelper.writeBookLogo(ExportType.WEB, book, null, object);

            object.putValue("book", book.toJson(JsonMode.SIMPLE));
            object.putBoolean("supportComment", book.isSupportComment());

            final User user;

            // Anonymous requests get no "user" key at all, not a null value.
            if ((user = RequestContext.getUser()) != null)
            {
                final JsonObject userObject;

                (userObject = user.toJson(JsonMode.SIMPLE)).putBoolean("editable", book.canEdit(user));
                object.putValue("user", userObject);
            }

            page.addFormattedScript("Applications.init(() => new MandalartController(), %s);", object);

            return page;
        }
        catch (final Throwable e) { logger.log(Level.SEVERE, e.toString(), e); throw new RuntimeException(e); }
    }
}
