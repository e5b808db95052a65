package com.zensario.base.tool.event;

import com.zensario.base.domain.User;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import java.sql.Timestamp;

/**
 * Persisted in-app notification record.
 *
 * <p>Each {@code Event} belongs to exactly one recipient ({@link #getAccessor()})
 * and carries the metadata needed to display the notification in the UI
 * (type, title, optional markup content, and a navigation URL).
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>Starts in {@link EventState#UNREAD} state.</li>
 *   <li>The recipient can mark it read via {@link #markRead()}.</li>
 *   <li>Eventually cleaned up by the {@link EventClearScheduler}.</li>
 * </ol>
 *
 * @see EventType
 * @see EventState
 */
public class Event extends Model {

    private static final long serialVersionUID = -7902038348368447374L;

    /** Model attribute key storing the {@code User} ID of the action performer. */
    public static final String TRIGGER = "_EVENT_TRIGGER_";

    /** Model attribute key storing the event timestamp. */
    public static final String EVENT_TIME = "_EVENT_TIME_";

    /** Model attribute key storing a reply ID. */
    public static final String REPLY_ID = "_EVENT_REPLY_ID_";

    /**
     * Holds only the ID; setAccessor reads it from a User, which must not be null.
     */
    private String accessor; // User ID

    private String targetId;

    private EventType type;

    private String title;

    private String content;

    private String url;

    /**
     * New events start unread; the clear scheduler removes non-NONE events after 14 days and read
     * ones after 7.
     */
    private EventState state = EventState.UNREAD;

    private Timestamp eventTime;

    // --------------------------------------------------------------------------
    // Getters and Setters
    // --------------------------------------------------------------------------
    // ID of the user the event is addressed to
    public String getAccessor() {
        return accessor;
    }

    // Stores the ID of the user the event is addressed to
    public final void setAccessor(User user) {
        accessor = user.getId();
    }

    // ID of the object the event refers to
    public String getTargetId() {
        return targetId;
    }

    // ID of the object the event refers to
    public final void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public EventType getType() {
        return type;
    }

    public final void setType(EventType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public boolean isRead() {
        return EventState.READ == state;
    }

    public final void markRead() {
        state = EventState.READ;
    }

    public EventState getState() {
        return state;
    }

    public final void setState(EventState state) {
        this.state = state;
    }

    public Timestamp getEventTime() {
        return eventTime;
    }

    /**
     * Throws if no event time has been set; toJson calls this for every mode.
     */
    public long getEventTimeInMillis() {
        return eventTime.getTime();
    }

    public final void setEventTime(Timestamp eventTime) {
        this.eventTime = eventTime;
    }

    // --------------------------------------------------------------------------
    // JSON serialization
    // --------------------------------------------------------------------------

    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject object = new JsonObject();
        object.putString("id", getId());
        object.putEnum("type", type);
        object.putString("title", title);
        object.putLong("time", getEventTimeInMillis());

        // API output uses different field names and includes the target ID; other modes expose
        // state and the raw URL.
        if (mode == JsonMode.API) {
            object.putString("description", content);

            String href = url;
            // API URLs are made root-relative: "book/1" becomes "/book/1"; a null URL stays null.
            if (href != null && !href.startsWith("/")) href = "/" + href;
            object.putString("url", href);

            object.putString("targetId", targetId);
        } else {
            object.putEnum("state", state);
            object.putString("content", content);
            object.putString("href", url);
        }
        return object;
    }

}
