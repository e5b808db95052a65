package com.zensario.base.tool.event;

import com.zensario.base.domain.User;
import com.zensario.model.Model;
import com.zensario.system.domain.NotificationSettings;
import com.zensario.task.domain.event.ValueHistory;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for notifiers
 * <p>
 * Events that are not combined are dispatched immediately, combined events are
 * collected per entity until {@link #dispatchCombined()} runs.
 */
public abstract class EventDispatcher<T extends Model> {

    private final EventType eventType;
    private final Map<String, ValueHistory<T>> buckets = new HashMap<>();

    protected EventDispatcher(EventType type) {
        eventType = type;
    }

    protected final EventType getEventType() {
        return eventType;
    }

    /**
     * Saves an event for every target user who subscribed to this event type,
     * or collects the entity when the event type is combined.
     */
    public void dispatch(final Model m) {
        // The unchecked cast never fails here; a wrong model type only surfaces later, as a
        // ClassCastException in a subclass method that uses T.
        final T entity = (T) m;
        if (eventType.isCombined()) {
            final String key = m.getId();
            // One history per entity id, so repeated changes to the same entity before
            // dispatchCombined() become a single event per target user.
            final ValueHistory<T> h = buckets.computeIfAbsent(key, k -> new ValueHistory<>());
            h.add(entity);

        } else {
            final List<User> targetUsers = this.getTargetUsers(entity);
            // A null or empty target list means nothing is saved and no hook runs.
            if (targetUsers == null || targetUsers.isEmpty()) {
                // no one to notify
                return;
            }
            // target user list present, send notification to targets who subscribed
            targetUsers.forEach(targetUser -> {
                final NotificationSettings subscriptions = new NotificationSettings(targetUser);
                if (subscriptions.isNotificationEnabled(eventType)) {
                    Event event = new Event();
                    event.setType(eventType);
                    event.setAccessor(targetUser);
                    event.setTargetId(entity.getId());
                    // The event time is read from an attribute the caller must set on the entity;
                    // if it is absent, the event time is null.
                    event.setEventTime((Timestamp) entity.getAttribute(EventQueries.KEY_EVENT_TIME));

                    // Subclasses can override any field set above, because prepareEvent runs after
                    // the defaults and before save.
                    prepareEvent(event, entity, targetUser);

                    event.save();
                    // The mail hook runs only after the event is saved, and only for users who
                    // have both notifications and mail enabled.
                    if (subscriptions.isMailEnabled(eventType)) {
                        this.onEventNotified(event, entity, targetUser);
                    }
                }
            });
        }
    }

    /**
     * Fills in the event before it is saved.
     *
     * @param event      event, not saved yet
     * @param entity     entity the event is about
     * @param targetUser user who receives the event
     */
    protected void prepareEvent(final Event event, T entity, final User targetUser) {

    }

    /**
     * Fills in a combined event before it is saved.
     *
     * @param event      event, not saved yet
     * @param valueHist  entity history
     * @param targetUser user who receives the event
     */
    protected void prepareCombinedEvent(final Event event, ValueHistory<T> valueHist, final User targetUser) {
    }

    /**
     * Called after the event is saved when the target user has mail enabled for this event type.
     *
     * @param event
     * @param entity
     * @param targetUser
     */
    protected void onEventNotified(final Event event, final T entity, final User targetUser) {
    }

    /**
     * Called after a combined event is saved when the target user has mail enabled for this event type.
     *
     * @param valueHist
     * @param targetUser
     */
    protected void onCombinedNotified(ValueHistory<T> valueHist, final User targetUser) {

    }

    /**
     * Dispatch delayed/batched notifications
     */
    public void dispatchCombined() {
        // Non-combined types never fill the buckets, so there is nothing to send.
        if (!eventType.isCombined()) {
            return;
        }
        try {
            for (ValueHistory<T> valueHist : buckets.values()) { // one per entity id
                // The latest entry in the history decides the targets, the id and the event time.
                final List<User> targetUsers = this.getTargetUsers(valueHist.getLast());
                if (targetUsers == null) {
                    // no one to notify
                    continue;
                }
                // send notification to targets who subscribed
                for (final User targetUser : targetUsers) { // one per user
                    final NotificationSettings subscriptions = new NotificationSettings(targetUser);
                    if (subscriptions.isNotificationEnabled(this.eventType)) {
                        final Event event = new Event();
                        event.setType(eventType);
                        event.setAccessor(targetUser);
                        event.setTargetId(valueHist.getLast().getId());
                        event.setEventTime((Timestamp) valueHist.getLast().getAttribute(EventQueries.KEY_EVENT_TIME));

                        this.prepareCombinedEvent(event, valueHist, targetUser);
                        event.save();
                        if (subscriptions.isMailEnabled(this.eventType)) {
                            this.onCombinedNotified(valueHist, targetUser);
                        }
                    }
                }
            }
        } finally {
            // Clearing in finally drops all collected histories even when one save throws, so a
            // failed batch is never retried.
            buckets.clear();
        }
    }

    /**
     * Same as dispatchCombined(); it does nothing for non-combined types.
     */
    public void flush() {
        dispatchCombined();
    }

    /**
     * Returns the users to notify about the given entity.
     *
     * @param entity
     * @return
     */
    protected abstract List<User> getTargetUsers(final T entity);
}
