package com.zensario.base.tool.mail;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetAddress;

/**
 * Mail recipients of BCC to send same mails to many users
 */
public final class MailRecipient {

    private final String address;

    private final String personalName;

    /**
     * Recipient
     *
     * @param address      Address of recipient
     * @param personalName Name of recipient
     */
    public MailRecipient(String address, String personalName) {
        this.address = address;
        this.personalName = personalName;
    }

    /**
     * The personal name is encoded as UTF-8 so non-ASCII names survive in the header.
     */
    public final InternetAddress toInternetAddress() throws UnsupportedEncodingException {
        return new InternetAddress(address, personalName, "UTF-8");
    }
}
