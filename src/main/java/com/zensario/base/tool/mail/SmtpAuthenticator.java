package com.zensario.base.tool.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Supplies the SMTP username and password.
 */
public final class SmtpAuthenticator extends Authenticator {

    private String username;
    private String password;

    /**
     * @param username Smtp username
     * @param password Smtp password
     */
    public SmtpAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public final PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
