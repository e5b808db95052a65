/*
 * Builds the forum web page for a channel whose type allows publishing, optionally tied to a task
 * and a library. The constructors resolve the channel and the library once. build() then adds
 * styles and scripts, fills a JSON options object from the channel, task, library and publishing
 * link, and ends with a script that starts the client-side ForumController with those options.
 */
package com.zensario.task.html;

import com.zensario.ModuleType;
import com.zensario.base.web.LogoHelper;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.library.LibraryItem;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.ChannelType;
import com.zensario.task.domain.Task;
import com.zensario.webpage.WebPageRenderer;

import org.apache.commons.lang3.StringUtils;

public final class ForumPageBuilder
{
    public enum Mode
    {
        LIST,
        VIEW,
        FORM
    }

    private final Mode mode;
    private final Channel channel;
    /**
     * Not final because only the task constructor sets it, after delegating. It stays null for
     * pages built from a channel, and those pages omit "taskId".
     */
    private Task task;
    private final Library library;

    public ForumPageBuilder(final Mode mode, final Task task, final String libraryId)
    {
        // A null task fails here with a NullPointerException before any check runs.
        this(mode, task.getChannel(), libraryId);
        this.task = task;
    }

    public ForumPageBuilder(final Mode mode, final Channel channel, final String libraryId)
    {
        if (channel == null) throw new NullPointerException();

        final ChannelType type;
        // A channel whose type does not support publishing is refused with IllegalAccessError
        // before any field is set.
        if (!(type = channel.getType()).isSupportPublishing()) throw new IllegalAccessError();

        this.mode = mode;
        this.channel = channel;
        Library library = null;

        // A null or blank id skips the lookup. A lookup that yields null also falls through to the
        // query below, so library can end up null.
        if (StringUtils.isNotBlank(libraryId))
        {
            library = Library.findById(libraryId);
        }

        LibraryItem item;

        // Without an explicit library, fall back to the most recently updated library item of this channel
        this.library = library != null ? library :
                       (item = ModelQueries.findOne(LibraryItem.class,
            condition -> condition.addEqual(
                "R_BOOK_ID", channel.getId()), OrderBy.desc("R_UPDATE_TIME")))
                      == null ? null : item.getLibrary();
    }

    public final Page build()
    {
        final Page page = new Page(channel.getName(), channel.getLocale());
        page.addWebStyles(Web.WEB, Web.LIBRARYSEARCH, Web.FORUM);
        page.applyModuleForLibrary(ModuleType.FORUM, library);
        page.addWebScripts(Web.WEB, Web.WP, Web.LIBRARYSEARCH, Web.FORUM);

        final JsonObject object = ModuleType.FORUM.createOption();
        LogoHelper.writeLogo(ExportType.WEB, library, object);
        object.putEnum("mode", mode);
        object.putString("id", channel.getId());
        object.putEnum("type", channel.getType());
        object.putString("name", channel.getName());

        if (task != null)
        {
            object.putString("taskId", task.getId());
        }

        // The library keys are written only when a library was resolved, so the options may lack
        // them.
        if (library != null)
        {
            object.putString("libraryId", library.getId());
            object.putString("libraryName", library.getName());
        }

        final Publishing publishing;

        if ((publishing = channel.getPublishing()) != null)
        {
            // A publishing link of "my-forum" gives the base URL "/my-forum".
            object.putString("baseUrl", "/" + publishing.getLink());
        }

        WebPageRenderer.putFooterPage(page, object, channel.getStringAttribute("R_FOOTER_PAGE_ID"));

        // This runs last so the options carry every key set above, and %s receives the object's
        // string form.
        page.addFormattedScript("Applications.init(() => new ForumController(), %s);", object);
        return page;
    }
}
