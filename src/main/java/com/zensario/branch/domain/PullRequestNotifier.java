/*
 * Shared base of the pull request notifiers; subclasses pick recipients and use these helpers to
 * build a saved per-user event and mail it.
 */
package com.zensario.branch.domain;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventQueries;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;

import java.sql.Timestamp;

abstract class PullRequestNotifier extends EventDispatcher<PullRequest> {
    PullRequestNotifier(EventType eventType) {
        super(eventType);
    }

    /**
     * Copies the event time from the _EVENT_TIME_ attribute. The title is formatted in the user's
     * locale from the event type's template, using the trigger user's name, the book title (empty
     * when the book is not found) and the pull request title. The event is saved before it is
     * returned.
     */
    final Event createEvent(User user, PullRequest pr) {
        Event event = new Event();
        event.setType(getEventType());
        event.setAccessor(user);
        event.setTargetId(pr.getId());
        event.setEventTime((Timestamp) pr.getAttribute("_EVENT_TIME_"));
        User triggerUser = EventQueries.createTriggerUser(pr, user);
        Book book = BookUtils.findBookById(pr.getBookId());
        String bookTitle = book == null ? "" : book.getTitle();
        event.setTitle(I18n.formatIn(user.getLocale(), getEventType().getTitle(), triggerUser.getName(),
                bookTitle, pr.getTitle()));
        event.setUrl("#/r/pull_request/view/" + pr.getId());
        event.save();
        return event;
    }

    /**
     * Builds a mailer for this user and event and sends through it.
     */
    static void sendMail(User user, Event event) {
        new PullRequestMailer(user, event).sendAll();
    }
}
