package com.zensario.comment.domain;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.domain.Watch;
import com.zensario.base.domain.WatchType;
import com.zensario.base.domain.Watches;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.HtmlLink;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.event.EventMessageBuilder;
import com.zensario.util.AppUtils;
import com.zensario.visual.domain.VisualPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Builds the title, recipient list and notice body shared by the comment update event and its
 * mail.
 */
public final class CommentEventHelper extends EventMessageBuilder {

    /**
     * Gets the subject title from comment which can be a visual page, a chapter or a book.
     *
     * @param comment comment on a visual page, chapter or book.
     * @return         subject title.
     */
    final String getSubjectTitle(Comment comment) {

        // Visual-page comments keep the page id as subject; the title joins the book title and the
        // page title with " - ".
        if (CommentType.VISUAL == comment.getType()) {
            VisualPage vp = VisualPage.findById(comment.getSubject());
            return String.format("%s - %s", getBookTitle(vp.getBook()), vp.getTitle());
        }
        // Anything else is tried as a chapter first, and if no chapter has that id the category is
        // taken as a book id.
        Chapter chapter = Chapter.findById(comment.getSubject());
        if (chapter != null) {
            return getChapterTitle(chapter);
        }
        Book book = BookUtils.findBookById(comment.getCategory());
        // An unknown book yields an empty title, not null, so the string formatting callers do
        // never gets null here.
        return book == null ? "" : book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
    }

    /**
     * Gets the url for the user what wants to open the comment.
     *
     * @param comment the notified comment
     * @return         the url to open the comment
     */
    static String getOpenUrl(Comment comment) {
        // The result is relative and starts with a slash, e.g. "/r/comment/open/42"; buildNotice
        // strips that slash before joining.
        return String.format("/r/comment/open/%s", comment.getId());
    }

    /**
     * Gets recipients for event notification.
     *
     * @param comment the comment to be notified
     * @return        recipients for event notification
     */
    final List<User> getRecipients(Comment comment) {

        // Keyed map so a user who both watches the book and commented on the subject is notified
        // only once.
        HashMap<String, User> users = new HashMap<String, User>();

        // Book watchers come first; the comment's own creator is skipped in both loops so nobody
        // is notified of their own edit.
        for (Watch watch : Watches.findWatches(WatchType.BOOK, comment.getCategory())) {
            String watcher = watch.getCreator();
            if (Users.isNotCreator(watcher, comment)) {
                putUserIfAbsent(users, watcher);
            }
        }

        // Every creator of a comment on the same subject is a recipient, including creators of
        // earlier, unrelated threads.
        for (Comment eachComment : CommentQuery.findBySubject(comment.getSubject())) {
            String commenter = eachComment.getCreator();
            if (Users.isNotCreator(commenter, comment)) {
                putUserIfAbsent(users, commenter);
            }
        }

        // Map values come back in no set order, so the recipient order is not stable between
        // calls.
        return new ArrayList<User>(users.values());
    }

    /**
     * Gets notification content for event notification.
     *
     * @param comment the updated comment to be notified
     * @return        event notification content
     */
    final XmlWriter buildNotice(String title, User user, Comment comment) {

        XmlWriter xml = new XmlWriter();
        // the open url is appended to the domain url, which already ends with a slash
        String path = getOpenUrl(comment);
        // Drop the leading slash so the domain URL, which already ends with one, does not give
        // "//r/comment/...".
        if (Strings.CS.startsWith(path, "/")) {
            path = StringUtils.substring(path, 1);
        }
        // The notice is the given title, a space, then a translated "view" link to the comment.
        String link = title + " "
                    + HtmlLink.link(AppUtils.getDomainUrlWithSlash() + path,
                                    I18n.translateIn(user.getLocale(), "label.view"));
        appendText(xml, link);
        return xml;
    }

    /**
     * Gets title for event notification.
     *
     * @param eventType the comment event type
     * @param user the notified user
     * @param comment the updated comment to be notified
     * @return the title of event notification
     */
    final String buildTitle(EventType eventType, User user, Comment comment) {

        // Both names are wrapped the same way before they go into the event type's localized title
        // pattern.
        String updater = wrapObjectName(Users.getDisplayName(comment.getCreator()));
        String title = wrapObjectName(getSubjectTitle(comment));
        return I18n.formatIn(user.getLocale(), eventType.getTitle(), updater, title);
    }
}
