/*
 * Admin endpoints to view and edit the SMTP and mail settings held in Preference values, to set
 * the SMTP password on its own, and to send a test message. load and update render the same
 * settingsToJson data into a read-only view and a form view. save and savePassword write
 * preferences inside a transaction and then broadcast PREFERENCE_REFRESH so other cluster nodes
 * reload them. test builds a prefilled message from the current settings, and sendTestMail sends
 * the edited message and turns a failure into a readable reason plus a stack trace.
 */
package com.zensario.app.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.Mail;
import com.zensario.base.tool.mail.MailSender;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.util.AppUtils;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import javax.mail.AuthenticationFailedException;

import org.apache.commons.lang3.Strings;

public class MailPreferenceController extends BaseController {

    private static final Logger logger = Logger.getLogger(MailPreferenceController.class.getName());

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load() {
        return new ViewResult("MailPreference", settingsToJson());
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult update() {
        return new ViewResult("MailPreferenceForm", settingsToJson());
    }

    /**
     * Builds the JSON shared by the display view and the edit form. The SMTP password is not
     * included here; it is only written through savePassword.
     */
    private static JsonObject settingsToJson() {
        final JsonObject json = new JsonObject();
        json.putString("prefix", Preference.MAIL_PREFIX.getString());
        json.putString("host", Preference.SMTP_HOST.getString());
        json.putInt("port", Preference.SMTP_PORT.getInt());
        json.putString("username", Preference.SMTP_USERNAME.getString());
        json.putString("fromAddress", Preference.MAIL_FROM_ADDRESS.getString());
        json.putBoolean("excludeLogo", Preference.MAIL_EXCLUDE_LOGO.getBoolean());
        json.putBoolean("ssl", Preference.SMTP_SUPPORT_SSL.getBoolean());
        json.putBoolean("tls", Preference.SMTP_SUPPORT_TLS.getBoolean());
        return json;
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN)
    public void save(User user, JsonObject parameters) {
        // Clears the JVM-wide SSL and STARTTLS system properties before the new flags are stored,
        // so values left over in the process properties do not carry into later sends.
        System.clearProperty("mail.smtp.ssl.enable");
        System.clearProperty("mail.smtp.starttls.enable");
        // Every setting is overwritten from the request, but the password is not touched, so
        // saving this form keeps the stored password.
        Preference.MAIL_PREFIX.setString(parameters.getString("prefix"));
        Preference.SMTP_HOST.setString(parameters.getString("host"));
        Preference.SMTP_PORT.setInt(parameters.getInt("port"));
        Preference.SMTP_USERNAME.setString(parameters.getString("username"));
        Preference.MAIL_FROM_ADDRESS.setString(parameters.getString("fromAddress"));
        Preference.MAIL_EXCLUDE_LOGO.setBoolean(parameters.isTrue("excludeLogo"));
        Preference.SMTP_SUPPORT_SSL.setBoolean(parameters.isTrue("ssl"));
        Preference.SMTP_SUPPORT_TLS.setBoolean(parameters.isTrue("tls"));

        // The broadcast follows all the setters, so other nodes refresh once and see the full new
        // set of settings.
        ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
        logger.info("mail_preferences_updated_by_" + user + "_" + parameters.render());
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN)
    public void savePassword(User user, JsonObject parameters) {
        // Stored apart from the other settings so the general form never has to send the password.
        // The log line that follows records only who made the change.
        Preference.SMTP_PASSWORD.setString(parameters.getString("password"));
        ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
        logger.info("mail_password_updated_by_" + user);
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult test(User user) {
        // Prefills the test form rather than sending anything. The recipient is the admin's own
        // email, and the body lists the host, port, SSL and TLS flags, username and from-address
        // currently in effect. The from-address defaults to an empty string when unset.
        JsonObject json = new JsonObject();
        json.putString("to", user.getEmail());
        json.putString("subject", I18n.translate("label.subject_for_test_mail"));
        json.putString("body", I18n.translate("message.body_for_test_mail") + "\n\n" +
                I18n.translate("label.smtp_host") + ": " + Preference.SMTP_HOST.getString() + "\n" +
                I18n.translate("label.smtp_port") + ": " + Preference.SMTP_PORT.getInt() + "\n" +
                "SSL: " + Preference.SMTP_SUPPORT_SSL.getBoolean() + "\n" +
                "TLS: " + Preference.SMTP_SUPPORT_TLS.getBoolean() + "\n" +
                I18n.translate("label.smtp_username") + ": " + Preference.SMTP_USERNAME.getString() + "\n" +
                I18n.translate("label.mail_from_address") + ": " + Preference.MAIL_FROM_ADDRESS.getString(""));
        return new ViewResult("MailTest", json);
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonObject sendTestMail(JsonObject parameters) {
        String to = parameters.getString("to");
        String subject = parameters.getString("subject");
        // Newlines from the plain-text form are turned into <br> tags so the line breaks survive
        // when the message is shown as HTML.
        String body = Strings.CS.replace(parameters.getString("body"), "\n", "<br>");

        Mail mail = new Mail();
        mail.setType(MailType.TEST);
        mail.setRecipient(to);
        mail.setSubject(subject);
        mail.setMessage(body);

        JsonObject json = new JsonObject();
        try {
            // sendOrThrow reports failure by throwing, which is what lets the catch below explain
            // the cause.
            new MailSender().sendOrThrow(mail);
            json.putString("content", I18n.translate("message.send_mail_success"));
        } catch (Throwable t) {
            // The cause chain is checked in a fixed order: an unknown host points to the host
            // setting, a refused connection points to the port, and an
            // AuthenticationFailedException points to the username or password. For example, an
            // authentication failure wrapped in another exception still selects the third message
            // if AppUtils.hasCauseOfType finds it. Any other error leaves "content" unset.
            if (AppUtils.hasCauseOfType(t, UnknownHostException.class))
                json.putString("content", I18n.translate("message.send_test_mail_fail_because_host"));
            else if (AppUtils.hasCauseOfType(t, ConnectException.class))
                json.putString("content", I18n.translate("message.send_test_mail_fail_because_port"));
            else if (AppUtils.hasCauseOfType(t, AuthenticationFailedException.class))
                json.putString("content", I18n.translate("message.send_test_mail_fail_because_id_of_password"));
            // The trace is added for every failure, so the client can show details even when no
            // specific reason matched.
            json.putString("trace", ErrorType.getTrace(t));
        }
        return json;
    }
}
