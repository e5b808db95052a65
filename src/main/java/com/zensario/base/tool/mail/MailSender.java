/*
 * Sends Mail models over SMTP, building a fresh JavaMail session from the SMTP preferences for
 * each call to send, sendOrThrow or sendBatch. createMessage assembles each message: it picks the
 * sender address, adds the recipient and BCCs, and prefixes the subject. Unless plain text was
 * enabled, it also wraps the body in the mail_template.txt resource with the logo URL computed at
 * construction. After every attempt the mail's state is set to SUCCESS or FAIL and the mail is
 * saved. Nothing is sent or saved when SMTP is not configured.
 */
package com.zensario.base.tool.mail;

import com.sun.mail.smtp.SMTPMessage;
import com.zensario.base.domain.Preference;
import com.zensario.base.web.LogoHelper;
import com.zensario.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends mails over SMTP using the configured preferences.
 */
public class MailSender {

    private static Logger logger = Logger.getLogger(MailSender.class.getName());

    /**
     * Absolute logo URL substituted for ${logo_url} in the mail template.
     */
    private final String baseUrl;

    private final boolean prefixDisabled;

    /**
     * Set by enablePlainText; when true, createMessage sends the mail message without the
     * template.
     */
    private boolean plainText;

    public MailSender() {
        String url = AppUtils.toAbsoluteUrl(new LogoHelper().getDefaultLogo());
        // Replace the local development address
        if (url.startsWith("http://localhost:1975")) {
            url = url.replaceFirst("http://localhost:1975", "http://www.company.example");
        }
        baseUrl = url;
        prefixDisabled = false;
    }

    private MailSender(String emailBaseUrl, boolean noPrefix) {
        this.baseUrl = emailBaseUrl;
        this.prefixDisabled = false;
    }

    public final void enablePlainText() {
        plainText = true;
    }

    /**
     * Send mail with logging any error.
     */
    public final void send(Mail mail) {
        // Errors are logged at WARNING and swallowed; by then doSend has already saved the FAIL
        // state.
        try {
            doSend(mail, true);
        } catch (Throwable throwable) {
            logger.log(Level.WARNING, throwable.getMessage(), throwable);
        }
    }

    /**
     * Send mail throwing error.
     */
    public final void sendOrThrow(Mail mail) {
        // Unchecked exceptions from doSend reach the caller after the FAIL state is saved.
        doSend(mail, true);
    }

    /**
     * Sends one mail and saves its resulting state.
     *
     * @param mail Mail to be sent
     */
    private void doSend(Mail mail, boolean login) {
        // Without SMTP settings the mail is neither sent nor saved, and its state stays unchanged.
        if (!AppUtils.isSmtpConfigured()) {
            return;
        }

        try {
            // The inner catch logs with the mail's error text and wraps the cause; the outer catch
            // marks the mail FAIL, saves it and rethrows, so each failure is both logged and
            // recorded.
            try {
                Session session = createSession();

                // One transport per call; try-with-resources closes the connection even when
                // sending fails.
                try (Transport transport = openTransport(session)) {

                    transport.connect();

                    SMTPMessage message = createMessage(session, mail);

                    // saveChanges updates the message headers before sending.
                    message.saveChanges();

                    // getAllRecipients covers both the TO address and the BCC addresses set in
                    // createMessage.
                    transport.sendMessage(message, message.getAllRecipients());

                }
            } catch (Throwable throwable) {
                logger.log(Level.SEVERE, mail.getErrorMessage(), throwable);

                throw new RuntimeException(throwable);
            }

        } catch (Throwable throwable) {
            mail.setState(MailState.FAIL);
            mail.save();
            throw throwable;
        }

        mail.setState(MailState.SUCCESS);
        mail.save();
    }

    /**
     * Send mail list using one session
     *
     * @param mails Mail list to be sent
     */
    public final void sendBatch(List<Mail> mails, boolean replace) {
        // Opens one session and connection for the whole list, instead of one per mail as doSend
        // does.
        if (!AppUtils.isSmtpConfigured()) {
            return;
        }

        try {
            Session session = createSession();

            try (Transport transport = openTransport(session)) {

                transport.connect();

                int count = mails.size();

                int i = 0;

                // Mails are sent in list order; the first failure ends the batch and leaves the
                // later mails unsaved in their previous state.
                for (Mail mail : mails) {

                    boolean success = false;

                    try {
                        SMTPMessage message = createMessage(session, mail);

                        message.saveChanges();

                        transport.sendMessage(message, message.getAllRecipients());

                        success = true;

                        // i counts sent mails, e.g. the second of twelve logs "#002/012".
                        logger.log(Level.INFO, String.format("#%03d/%03d mail_sent_successfuly %s %s", ++i, count, mail.getRecipient(), mail.getSubject()));

                        // Waits one second after each sent mail before the next.
                        Thread.sleep(1000);
                    } catch (Throwable throwable) {
                        logger.log(Level.SEVERE, mail.getErrorMessage(), throwable);
                        throw new RuntimeException(throwable);
                    } finally {
                        // Records the attempted mail as SUCCESS or FAIL and saves it before any
                        // failure propagates.
                        if (success) {
                            mail.setState(MailState.SUCCESS);
                        } else {
                            mail.setState(MailState.FAIL);
                        }
                        mail.save();
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure, including the per-mail one already wrapped, leaves as a
            // RuntimeException.
            throw new RuntimeException(throwable);
        }
    }

    private static Session createSession() {
        // Builds on the JVM-wide system properties as defaults, so these SMTP settings stay local
        // to this session.
        Properties props = new Properties(System.getProperties());

        props.put("mail.smtp.host", Preference.SMTP_HOST.getString());
        props.put("mail.smtp.port", Preference.SMTP_PORT.getInt());
        // Authentication is always requested; SSL and STARTTLS are each enabled only when their
        // preference is true.
        props.put("mail.smtp.auth", "true");
        if (Preference.SMTP_SUPPORT_SSL.isTrue()) {
            props.put("mail.smtp.ssl.enable", "true");
        }
        if (Preference.SMTP_SUPPORT_TLS.isTrue()) {
            props.put("mail.smtp.starttls.enable", "true");
        }

        // Credentials are read here and handed to the authenticator that transport.connect uses.
        SmtpAuthenticator authenticator = new SmtpAuthenticator(Preference.SMTP_USERNAME.getString(), Preference.SMTP_PASSWORD.getString());

        return Session.getInstance(props, authenticator);
    }

    private static Transport openTransport(Session session) {
        try {
            // A missing transport provider becomes a RuntimeException.
            return session.getTransport();
        } catch (NoSuchProviderException pox) {
            throw new RuntimeException(pox);
        }
    }

    private SMTPMessage createMessage(Session session, Mail mail) {
        try {
            SMTPMessage msg = new SMTPMessage(session);

            String fromAddress = Preference.MAIL_FROM_ADDRESS.getString();

            // A blank sender address falls back to the SMTP username.
            if (StringUtils.isBlank(fromAddress)) {
                fromAddress = Preference.SMTP_USERNAME.getString();
            }

            String senderId = mail.getFromName();

            // Without a from-name, the sender address doubles as the display name.
            senderId = senderId == null ? fromAddress : senderId;

            msg.setFrom(toInternetAddress(fromAddress, senderId));
            msg.setRecipient(MimeMessage.RecipientType.TO, toInternetAddress(mail.getRecipient(), mail.getName()));

            for (MailRecipient bcc : mail.getBCCs()) {
                msg.addRecipient(MimeMessage.RecipientType.BCC, bcc.toInternetAddress());
            }

            String subject = mail.getSubject();
            String mailPrefix = Preference.MAIL_PREFIX.getString();
            // A non-blank MAIL_PREFIX is joined with a space, e.g. prefix "[X]" and subject "Hi"
            // give "[X] Hi".
            msg.setSubject(!prefixDisabled && StringUtils.isNotBlank(mailPrefix) ? mailPrefix + " " + subject : subject);

            String mimeType;
            String content;

            if (plainText) {
                mimeType = "text/html; charset=UTF-8";
                content = mail.getMessage();
            } else {
                mimeType = "text/html; charset=UTF-8";

                // ${logo_url} becomes baseUrl, or empty when MAIL_EXCLUDE_LOGO is set, and ${body}
                // gets the message with its deletion markers stripped.
                String template = AppUtils.textHelper.readResourceText(MailSender.class, "mail_template.txt");
                String logoUrl = Preference.MAIL_EXCLUDE_LOGO.getBoolean() ? "" : baseUrl;
                template = template.replace("${logo_url}", logoUrl);
                content = template.replace("${body}", mail.getMessage());
            }

            msg.setContent(content, mimeType);

            return msg;

        } catch (Exception e) {
            // Every checked failure while building the message is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes the display name as UTF-8; an unsupported-encoding error is rethrown unchecked.
     */
    private static InternetAddress toInternetAddress(String mailAddress, String name) {
        try {
            return new InternetAddress(mailAddress, name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
