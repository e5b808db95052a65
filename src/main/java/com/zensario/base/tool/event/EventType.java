package com.zensario.base.tool.event;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.MailType;

/**
 * Enumeration of all event types that can trigger notifications in the application.
 *
 * <p>Each constant maps to:
 * <ul>
 *   <li>A localized label via {@link #label()} (key {@code "label." + lower-case name}).</li>
 *   <li>A corresponding {@link com.zensario.base.tool.mail.MailType} via {@link #getMailType()}.</li>
 *   <li>Classification helpers: {@link #isCreate()}, {@link #isUpdate()},
 *       {@link #isDelete()}, {@link #isCombined()}, and {@link #isUnique()}.</li>
 * </ul>
 *
 * @see EventEnvelope
 * @see EventRegistry
 */
public enum EventType {

    ACCESS_PROFILE_CHANGED,

    // ---- Book lifecycle --------------------------------------------------
    BOOK_CREATE,
    BOOK_UPDATE,
    BOOK_DELETE,
    BOOK_COMMENT_CREATE,
    BOOK_COMMENT_UPDATE,
    BOOK_COMMENT_DELETE,
    BOOK_FEEDBACK_CREATE,
    BOOK_PULL_REQUEST_CREATE,
    BOOK_PULL_REQUEST_MERGE,
    BOOK_PULL_REQUEST_CLOSE,

    REPLY_TO_CHANGE_REQUEST,

    // ---- Cache -----------------------------------------------------------
    CACHE_CLEAR,
    CACHE_OBJECT_CLEAR,

    // ---- Chapter lifecycle -----------------------------------------------
    CHAPTER_CREATE,
    CHAPTER_DELETE,
    CHAPTER_CONTENT_UPDATE,

    CRAWLER_PATTERN_UPDATE,

    // ---- Fonts -----------------------------------------------------------
    FONT_UPLOAD,
    FONT_REMOVE,

    GLOSSARY_REFRESH,
    I18N_REFRESH,
    LABEL_REFRESH,
    NAVIGATOR_EVENT,

    // ---- Board / Notice --------------------------------------------------
    NOTICE_CREATE,
    NOTICE_DELETE,
    NOTICE_UPDATE,
    NOTIFICATION_SEND,

    PREFERENCE_REFRESH,
    ROUTER_REFRESH,

    // ---- Tasks -----------------------------------------------------------
    TASK_CREATE,
    TASK_DELETE,
    TASK_UPDATE,
    TASK_CHANNEL_CHANGE,
    TASK_ASSIGNEE_CHANGE,
    TASK_MILESTONE_ADD,
    TASK_MILESTONE_REMOVE,
    TASK_CATEGORY_ADD,
    TASK_CATEGORY_REMOVE,

    // ---- Answers / Replies -----------------------------------------------
    ANSWER_CREATE,
    ANSWER_DELETE,
    ANSWER_UPDATE,

    ES_IMPORT,
    ES_UPDATE,

    // ---- Misc ------------------------------------------------------------
    TODO_CREATE,

    // ---- Alarms ----------------------------------------------------------
    ACCOUNT_ALARM,
    BOOK_ALARM,
    CHAPTER_ALARM,
    CUSTOMER_ALARM,
    MY_ALARM,
    TASK_ALARM,

    // ---- Users -----------------------------------------------------------
    USER_PERSIST,
    USER_DELETE,
    USER_STYLE_TYPE_CHANGE,

    // ---- Misc platform events --------------------------------------------
    WEB_PAGE_CACHE_CLEAR,
    BOOK_EMBEDDED,
    GROUP_CHANGE,
    VISIT_JSON_FILE_CREATED,
    FILESTORE_USAGE_THRESHOLD_EXCEEDED,
    API_KEY_REFRESH,
    TERMINOLOGY_RULE_REFRESH,

    PUBLISHING_LINK_ADD,
    PUBLISHING_LINK_REMOVE,

    CHAPTER_ALIAS_ADD,
    CHAPTER_ALIAS_REMOVE;

    // --------------------------------------------------------------------------
    // Label
    // --------------------------------------------------------------------------

    // Returns the localized label for this event type.
    public final String label() {
        // The key is built from the constant name, so renaming a constant needs a matching label
        // key.
        return I18n.translate("label." + name().toLowerCase());
    }

    // --------------------------------------------------------------------------
    // Classification helpers
    // --------------------------------------------------------------------------

    /**
     * Returns {@code true} if this event type is neither a create nor a delete type.
     *
     * @return {@code true} for update event types
     */
    public final boolean isUpdate() {
        // Everything not listed as create or delete counts as an update, including non-document
        // types such as CACHE_CLEAR or ACCOUNT_ALARM.
        return !(isCreate() || isDelete());
    }

    // Create event types
    public final boolean isCreate() {
        // Additions here also change isUpdate, which is defined as the complement of this and
        // isDelete.
        return this == CHAPTER_CREATE
                || this == BOOK_COMMENT_CREATE
                || this == BOOK_FEEDBACK_CREATE
                || this == BOOK_PULL_REQUEST_CREATE
                || this == NOTICE_CREATE
                || this == NOTIFICATION_SEND
                || this == TASK_CREATE
                || this == ANSWER_CREATE
                || this == ES_IMPORT
                || this == TODO_CREATE;
    }

    // Delete event types
    public final boolean isDelete() {
        return this == CHAPTER_DELETE
                || this == BOOK_COMMENT_DELETE
                || this == NOTICE_DELETE
                || this == TASK_DELETE
                || this == ANSWER_DELETE;
    }

    /**
     * Returns {@code true} if only one dispatch per target is queued at a time — the
     * queue key is {@code eventType + "_" + targetId}, so further enqueues with the
     * same key are silently dropped until the queue is drained.
     *
     * <p>Currently only {@link #CHAPTER_CONTENT_UPDATE} is unique.
     *
     * @return {@code true} for events that should not be queued more than once
     */
    public final boolean isUnique() {
        // Only unique types are deduplicated in the queue; see EventRegistry.dispatch.
        return this == CHAPTER_CONTENT_UPDATE;
    }

    // Event types whose notifications are combined.
    public final boolean isCombined() {
        return this == CHAPTER_CONTENT_UPDATE
                || this == BOOK_COMMENT_UPDATE
                || this == NOTICE_UPDATE
                || this == TASK_UPDATE
                || this == ANSWER_UPDATE;
    }

    // Event to Mail Type Converter

    /**
     * Returns the {@link MailType} that should be used when notifying a user
     * of this event, delegated to {@code Enum.valueOf} with the same name.
     *
     * @return the corresponding {@link MailType}
     */
    public final MailType getMailType() {
        // Throws IllegalArgumentException for any constant with no MailType of the same name.
        return MailType.valueOf(this.toString());
    }

    /**
     * Returns the translation key for the notification title of this event,
     * or {@code null} if this type has no predefined title.
     *
     * @return the title message key, or {@code null}
     */
    public final String getTitle() {
        // Types not listed here have no predefined title and yield null, which callers must
        // handle.
        if (this == CHAPTER_CREATE) {
            return "label.event_for_chapter_create";
        }
        else if (this == CHAPTER_DELETE) {
            return "label.event_for_chapter_delete";
        }
        else if (this == CHAPTER_CONTENT_UPDATE) {
            return "label.event_for_chapter_content_update";
        }
        else if (this == BOOK_COMMENT_CREATE) {
            return "label.event_for_create_comment";
        }
        else if (this == BOOK_COMMENT_UPDATE) {
            return "label.event_for_update_comment";
        }
        else if (this == BOOK_COMMENT_DELETE) {
            return "label.event_for_delete_comment";
        }
        else if (this == BOOK_FEEDBACK_CREATE) {
            return "label.event_for_create_feedback";
        }
        else if (this == BOOK_PULL_REQUEST_CREATE) {
            return "label.event_for_create_pull_request";
        }
        else if (this == BOOK_PULL_REQUEST_MERGE) {
            return "label.event_for_merge_pull_request";
        }
        else if (this == BOOK_PULL_REQUEST_CLOSE) {
            return "label.event_for_close_pull_request";
        }
        else if (this == REPLY_TO_CHANGE_REQUEST) {
            return "label.event_for_reply_to_change_request";
        }
        else if (this == NOTICE_CREATE) {
            return "label.event_for_create_notice";
        }
        else if (this == NOTICE_UPDATE) {
            return "label.event_for_update_notice";
        }
        else if (this == NOTICE_DELETE) {
            return "label.event_for_delete_notice";
        }
        else if (this == NOTIFICATION_SEND) {
            return "label.event_for_notification_send";
        }
        else if (this == ANSWER_CREATE) {
            return "label.event_for_create_answer";
        }
        else if (this == ANSWER_UPDATE) {
            return "label.event_for_update_answer";
        }
        else if (this == ANSWER_DELETE) {
            return "label.event_for_delete_answer";
        }
        return null;
    }
}
