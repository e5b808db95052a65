package com.zensario;

import com.zensario.base.tool.i18n.I18n;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * The application's error codes. An error reaches the caller as an {@link ErrorException} that
 * carries its type; the text shown for a type is the i18n key "label." plus its lower-cased name.
 */
public enum ErrorType {
    /**
     * Each name is also an i18n key suffix and is shown in messages, so renaming a constant needs
     * a matching "label." entry.
     */
    ACTION_REQUIRED,
    AGENT_ACTION_EXISTS,
    AGENT_ACTION_IN_USE,
    AGENT_RUNNER_EXISTS,
    AGENT_WORK_EXISTS,
    AI_MODEL_IN_USE,
    ALREADY_ADDED,
    ALREADY_USED_EMAIL,
    API_HAS_NOT_DOC,
    AUTHENTICATED_EXTERNALLY,
    BLANK_VALUE,
    BOOK_LICENSE_EXCEEDED,
    CALLER_IS_NOT_ADMIN,
    CALLER_REMOVE_NOT_ALLOWED,
    CANNOT_DELETE_CATEGORY_WITH_SUBCATEGORIES,
    CANNOT_DELETE_TASK_WITH_ANSWERS,
    CHAPTER_NOT_EXIST,
    CHECKSUM_MISMATCH,
    CHILDREN_REQUIRED,
    COMMENTS_EXIST,
    CONTENT_CREATED_AFTER_TAG,
    CURRENT_PASSWORD_IS_NOT_CORRECT,
    DEMO_LICENSE_ERROR,
    DIRECTORY_ALREADY_EXISTS,
    DIRECTORY_NAME_REQUIRED,
    DIRECTORY_NOT_ACCESSIBLE,
    DIRECTORY_NOT_EXIST,
    DOC_NOT_EXIST,
    DOMAIN_URL_UNCONFIGURED,
    DRM_FAILED,
    EDIT_DISABLED,
    ELEMENT_NOT_EXIST,
    ELEMENT_ORDER_CHANGED,
    ELEMENT_REMOVED,
    ELEMENT_UNLINKED,
    EMBEDDING_MODEL_MISMATCH,
    EMPTY_CONTENT,
    EMPTY_DOC,
    EMPTY_TYPE,
    ENTER_EMAIL,
    ENTER_NAME,
    ENTER_PASSWORD,
    EPUB_BUILD_FAILED,
    EPUB_THEME_NOT_EXIST,
    EPUB_THEME_UNCONFIGURED,
    EPUB_THEME_UNSUPPORTED,
    /**
     * The generic type used by ErrorException(String) for messages that are already translated.
     */
    ERROR,
    ERROR_400,
    ERROR_401,
    ERROR_404,
    EXCEED_BOOK_LIMIT,
    EXCEED_USER_LIMIT,
    FILE_ALREADY_EXISTS,
    FILE_EXPORT_DISABLED,
    FOLDER_HAS_CHILDREN,
    GET_METHOD_REQUIRED,
    GROUP_ID_CONFLICT,
    GROUP_NOT_EXIST,
    HTML_BUILD_FAILED,
    HTML_THEME_NOT_EXIST,
    HTML_THEME_UNCONFIGURED,
    HTML_THEME_UNSUPPORTED,
    HTML_VIEWER_LAYOUT_NOT_EXIST,
    HTML_VIEWER_LAYOUT_UNCONFIGURED,
    ILLEGAL_ACCESS,
    ILLEGAL_CHAPTER,
    ILLEGAL_CONFIG,
    ILLEGAL_HTML_STRUCTURE,
    ILLEGAL_INCLUDE,
    ILLEGAL_STATE,
    INVALID_EMAIL,
    INVALID_GROUP_ID,
    INVALID_KEY,
    INVALID_LICENSE,
    INVALID_LINK,
    INVALID_PARAMETER,
    INVALID_STATUS_TRANSITION,
    INVALID_TASK_TYPE,
    INVALID_USER_ID,
    IS_NOT_COMPLEX_MESSAGE,
    IS_NOT_TIME_TAG,
    IS_NOT_UNIQUE_GROUPID,
    IS_NOT_UNIQUE_KEY,
    IS_NOT_UNIQUE_SYSID,
    JSP_NOT_ALLOWED,
    LABEL_NOT_EXIST,
    LOGIN_FAILED,
    LOGIN_REQUIRED,
    MCP_REQUIRED,
    MESSAGE,
    MONITOR_DOC_ACCESS_NOT_CONFIGURED,
    NOT_ALLOWED_CLIENT_IP,
    NOT_FOUND_DOC,
    NOT_HEADING_ELEMENT,
    NUMBER_REQUIRED,
    ONLY_EMPTY_DIRECTORY_CAN_BE_REMOVED,
    ONLY_EMPTY_PROJECT_CAN_BE_REMOVED,
    ONLY_ONE_VECTOR_STORE_PER_DOC,
    PASSWORD_CHANGE_REQUIRED,
    PASSWORD_MISMATCH,
    PDF_BUILD_FAILED,
    PDF_PAGE_LAYOUT_NOT_EXIST,
    PDF_PAGE_LAYOUT_UNCONFIGURED,
    PDF_THEME_NOT_EXIST,
    PDF_THEME_UNCONFIGURED,
    PDF_THEME_UNSUPPORTED,
    POST_METHOD_REQUIRED,
    PROJECT_HAS_CHILD,
    PROJECT_NOT_EXIST,
    PUBLISHING_BY_TAG_REQUIRE_PUBLIC,
    REQUIRED_PARAMETER_MISSING,
    ROLE_NOT_EXISTS,
    TAG_NOT_EXIST,
    TASK_ASSIGNEE_NOT_IN_CHANNEL,
    TASK_NOT_EXIST,
    THROWABLE,
    TICKET_CAN_ONLY_BE_TRANSFERRED_TO_QNA_CHANNEL,
    TIME_EXPIRED,
    TRIAL_PERIOD_END,
    UNAVAILABLE_FILE,
    UNAVAILABLE_FONT,
    UNAVAILABLE_IMAGE,
    UNCONFIGURED_LAYOUT,
    UNCONFIGURED_THEME,
    UNESCAPED_CONTENT,
    UNKNOWN_ACTION,
    UNKNOWN_API,
    UNKNOWN_API_KEY,
    UNKNOWN_CALLER,
    UNKNOWN_EMAIL,
    UNKNOWN_REFERENCE,
    UNKNOWN_USERID,
    UNNECESSARY_WHITE_SPACE,
    UNSUPPORTED_ACTION,
    UNSUPPORTED_CHILD,
    UNSUPPORTED_COLOR_TYPE,
    UNSUPPORTED_DOC_TYPE,
    UNSUPPORTED_HTTP_METHOD,
    UNSUPPORTED_IMAGE,
    UNSUPPORTED_LICENSE,
    UNSUPPORTED_LOCALE,
    UNSUPPORTED_OPTION,
    UPDATE_NOT_SUPPORTED,
    UPLOAD_FILE_EXTENSION_UNSUPPORTED,
    UPLOAD_FILE_MAX_SIZE_EXCEEDED,
    URL_REDIRECT,
    USER_ID_CONFLICT,
    USER_LICENSE_EXCEEDED,
    USER_LOCKED_BY_FAILED_PASSWORD,
    USER_NOT_EXIST,
    VECTOR_STORE_IN_USE,
    VERSION_OVERRIDDEN,
    WORD_BUILD_FAILED,
    WORD_THEME_NOT_EXIST,
    WORD_THEME_UNCONFIGURED,
    WORD_THEME_UNSUPPORTED,
    WRITER_REQUIRED,
    YOU_CANNOT_DELETE_CHANNEL_WITH_TASKS;

    /** A new exception of this type, without a message. */
    public final ErrorException newException() {
        // Returns the exception rather than throwing it, so callers write "throw X.newException()"
        // and the compiler sees the throw.
        return new ErrorException(this);
    }

    /** A new exception of this type carrying the given message. */
    public final ErrorException newExceptionWithMessage(String message) {
        return new ErrorException(this, message);
    }

    /** A new exception of this type in the given mode, without a message. */
    public final ErrorException newExceptionInMode(ErrorMode mode) {
        // The message stays null, so toString shows only the type name.
        return new ErrorException(this, mode, null);
    }

    /** A new exception of this type in the given mode (e.g. SUPPORT_TX keeps the transaction). */
    public final ErrorException newExceptionInModeWithMessage(ErrorMode mode, String message) {
        return new ErrorException(this, mode, message);
    }

    /**
     * The name of this type followed by the formatted detail, e.g.
     * {@code REQUIRED_PARAMETER_MISSING.format("[%d](title)", 2)} gives "REQUIRED_PARAMETER_MISSING[2](title)".
     */
    public final String format(String format, Object... args) {
        // No separator is put between the name and the detail, so the format must supply its own
        // brackets. Args follow String.format rules, and a format that does not match them throws
        // IllegalFormatException.
        return toString() + String.format(format, args);
    }

    /** The translated label of this type ("label." + lower-cased name). */
    public final String i18n() {
        // e.g. LOGIN_FAILED reads the key "label.login_failed".
        return I18n.translate("label." + toString().toLowerCase());
    }

    /** The stack trace of the given throwable, HTML-escaped so it can be shown in a page. */
    public static String getTrace(Throwable t) {
        // A null throwable gives an empty string, so callers can pass an absent cause.
        if (t == null) return "";
        // Escaped because messages inside the trace can hold characters such as "<" and the result
        // is put into a page.
        return StringEscapeUtils.escapeHtml4(ExceptionUtils.getStackTrace(t));
    }
}
