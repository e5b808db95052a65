package com.zensario.base.tool.mail;

/**
 * Mail sending state
 */
public enum MailState {

    /**
     * Mail was sent successfully
     */
    SUCCESS,
    /**
     * Failed to send mail
     */
    FAIL
}
