package com.zensario.base.tool.mail;

/**
 * Type of mails.
 */
public enum MailType {

    /**
     * Mail for changing password
     */
    PASSWORD,
    /**
     * Mail for changing an account's password.
     */
    ACCOUNT_PASSWORD,
    /**
     * Mail sent when new account is created.
     */
    ACCOUNT_NEW,
    /**
     * Test mails
     */
    TEST,
    /**
     * Mail for share action
     */
    SHARE,
    /**
     * Mail sent when new chapter is created.
     */
    CHAPTER_CREATE,
    /**
     * Mail sent when chapter is deleted.
     */
    CHAPTER_DELETE,
    /**
     * Mail sent when chapter content is changed.
     */
    CHAPTER_CONTENT_UPDATE,
    /**
     * Mail for when a piece of feedback is created to book.
     */
    BOOK_FEEDBACK_CREATE,
    /**
     * Mails for when new pull request is created.
     */
    BOOK_PULL_REQUEST_CREATE,
    /**
     * Mails for when pull request is merged.
     */
    BOOK_PULL_REQUEST_MERGE,
    /**
     * Mails for when pull request is closed.
     */
    BOOK_PULL_REQUEST_CLOSE,
    /**
     * Mails for when a change request is replied to.
     */
    REPLY_TO_CHANGE_REQUEST,
    /**
     * Mails for when new comment to book is created.
     */
    BOOK_COMMENT_CREATE,
    /**
     * Mails for when comment to book is edited.
     */
    BOOK_COMMENT_UPDATE,
    /**
     * Mails for when comment to book is deleted.
     */
    BOOK_COMMENT_DELETE,
    /**
     * Mails for when new notice is created.
     */
    NOTICE_CREATE,
    /**
     * Mails for when notice is updated.
     */
    NOTICE_UPDATE,
    /**
     * Mails for when notice is deleted.
     */
    NOTICE_DELETE,
    /**
     * Mails for when notification is sent.
     */
    NOTIFICATION_SEND,
    /**
     * Mails for when task is created.
     */
    TASK_CREATE,
    /**
     * Mails for when task is deleted.
     */
    TASK_DELETE,
    /**
     * Mails for when task is updated.
     */
    TASK_UPDATE,
    /**
     * Mails for when answer is created.
     */
    ANSWER_CREATE,
    /**
     * Mails for when answer is deleted.
     */
    ANSWER_DELETE,
    /**
     * Mails for when answer is updated.
     */
    ANSWER_UPDATE,
    /**
     * Mails for when todo is created.
     */
    TODO_CREATE,
    /**
     * Account alarm mail
     */
    ACCOUNT_ALARM,
    /**
     * Book alarm mail
     */
    BOOK_ALARM,
    /**
     * Chapter alarm mail
     */
    CHAPTER_ALARM,
    /**
     * Customer alarm mail
     */
    CUSTOMER_ALARM,
    /**
     * Personal alarm mail
     */
    MY_ALARM,
    /**
     * Task alarm mail
     */
    TASK_ALARM,
    /**
     * Two-factor authentication mail
     */
    TFA,
    /**
     * Daily report mail
     */
    HOME_DAILY_REPORT,
    /**
     * Mail sent when file store usage exceeds its threshold
     */
    FILESTORE_USAGE_THRESHOLD_EXCEEDED,
    /**
     * Constants below have no description; their names are the only guide to use.
     */
    LICENSE_ISSUE,
    SCHEDULED_END_OF_MAINTENANCE,
    END_OF_MAINTENANCE,
    RELEASE_NOTE,
    PROMOTION,
    ANY,
    /**
     * Renaming or removing a constant also changes the name written by toJson and the error
     * message key.
     */
    CAMPAIGN;

    /**
     * Lower-cases the constant name, e.g. BOOK_ALARM gives "book_alarm_mail_failed_for_", so
     * renaming a constant changes the message key.
     */
    public final String getErrorMessage() {
        return toString().toLowerCase() + "_mail_failed_for_";
    }
}
