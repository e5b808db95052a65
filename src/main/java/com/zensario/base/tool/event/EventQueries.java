/*
 * Builds queries over saved Event records and resolves the users tied to an entity's trigger
 * attribute. The three listing methods share buildCondition, which always filters on the
 * accessor's id, then on state, and on an exact event time only when one is given.
 * findChapterReaders and createTriggerUser read the KEY_EVENT_TRIGGER attribute from an entity
 * rather than from an event. All members are static and keep no state between calls.
 */
package com.zensario.base.tool.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.domain.Watches;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

public final class EventQueries {

    /**
     * Attribute key of the user who triggered the event
     */
    public static final String KEY_EVENT_TRIGGER = "_EVENT_TRIGGER_";
    /**
     * EventDispatcher casts this attribute's value to Timestamp and copies it into each event it
     * saves.
     */
    public static final String KEY_EVENT_TIME = "_EVENT_TIME_";

    public static List<User> findChapterReaders(Chapter chapter) {
        Book book = chapter.getBook();
        // A chapter without a book yields an empty list, not null.
        if (book == null) {
            return Collections.emptyList();
        }
        String triggerTitle = chapter.getStringAttribute(KEY_EVENT_TRIGGER);
        return Watches.findWatchers(book, triggerTitle);
    }

    public static int countUnread(User accessor) {
        // Passing -1 turns off the time filter, so every unread event of the accessor is counted.
        Condition condition = EventQueries.buildCondition(accessor, EventState.UNREAD, -1);
        return ModelQueries.count(Event.class, condition);
    }

    public static List<Event> listUnread(User user) {
        Condition condition = EventQueries.buildCondition(user, EventState.UNREAD, -1);
        return ModelQueries.findAll(Event.class, condition);
    }

    public static List<Event> listEvents(final User accessor, final EventState state, final long time) {
        Condition condition = EventQueries.buildCondition(accessor, state, time);
        // Results come back newest event time first.
        return ModelQueries.findAll(Event.class, condition, OrderBy.desc("R_EVENT_TIME"));
    }

    /**
     * Generates the condition based on given values
     */
    private static Condition buildCondition(final User accessor, final EventState state, final long time) {
        Condition condition = new Condition();
        condition.addEqual("R_ACCESSOR", accessor.getId());
        // A null state matches every state except NONE; for example listEvents(user, null, -1)
        // returns all of the user's events whose state is not NONE.
        if (state == null) {
            condition.addNotEqual("R_STATE", EventState.NONE);
        } else {
            condition.addEqual("R_STATE", state);
        }
        // Only -1 means no time filter; any other value, including 0, requires an exact match on
        // event time.
        if (time != -1) {
            condition.addEqual("R_EVENT_TIME", new Timestamp(time));
        }
        return condition;
    }

    /**
     * Creates a {@link User} for the trigger stored on the entity.
     * <p>
     * When no such user exists, the trigger itself is used as the name.
     */
    public static User createTriggerUser(final Model entity, User defaultUser) {
        String trigger = entity.getStringAttribute(EventQueries.KEY_EVENT_TRIGGER);
        User realUser = new User();
        realUser.setUserid(trigger);
        // The trigger is used as a user id. The returned User is always a new object, and
        // defaultUser must not be null because its locale is copied.
        User safeUser = Users.findUser(trigger);
        if (safeUser == null) {
            realUser.setName(trigger);
        } else {
            realUser.setName(safeUser.getName());
        }
        realUser.setLocale(defaultUser.getLocale());
        return realUser;
    }
}
