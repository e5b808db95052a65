/*
 * Holds one outgoing mail as a persisted model: recipient and display name, BCC list, subject,
 * HTML message, type and send state. The message may contain blocks wrapped in deletion markers.
 * MailBeforePersist, registered as the @OnLoad handler, calls removeDeletedBlocks to cut those
 * blocks out, while getMessage only drops the markers and keeps their text. MailSender reads the
 * getters to build the SMTP message, then records SUCCESS or FAIL through setState and save.
 * toJson exposes the stored fields and turns the state string back into a MailState.
 */
package com.zensario.base.tool.mail;

import com.zensario.base.tool.text.TextMode;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.annotation.OnLoad;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Mail model.
 */
@OnLoad(handler = MailBeforePersist.class)
public class Mail extends Model {

    private static final long serialVersionUID = 2031604849889462502L;

    /**
     * Start marker of a block that removeDeletedBlocks cuts out completely; getMessage strips only
     * the marker itself.
     */
    static final String DELETE_START_TAG = "<FOR_DELETED>";

    static final String DELETE_END_TAG = "</FOR_DELETED>";

    private String recipient;

    private String name;

    private String fromName;

    /**
     * BCC recipients added by addBcc; getBCCs returns this same list, so callers that change it
     * change the mail.
     */
    private final List<MailRecipient> bccs = new ArrayList<>();

    private String subject;

    private String message;

    private MailType type;

    /**
     * Stored as the MailState name, so toJson can parse it back with valueOf.
     */
    private String state;

    public String getRecipient() {
        return recipient;
    }

    public final void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    /**
     * Falls back to the address itself when no display name was set, so the TO header shows the
     * address instead.
     */
    public String getName() {
        if (name != null) {
            return name;
        }

        return recipient;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public String getFromName() {
        return fromName;
    }

    public List<MailRecipient> getBCCs() {
        return bccs;
    }

    public final void addBcc(MailRecipient recipient) {
        this.bccs.add(recipient);
    }

    public String getSubject() {
        return subject;
    }

    /**
     * A null subject is ignored and the previous value is kept; any other subject goes through
     * TextMode.REMOVE_TAG before it is stored.
     */
    public final void setSubject(String subject) {
        if (subject != null) {
            this.subject = TextMode.REMOVE_TAG.get(subject);
        }
    }

    /**
     * A null state throws NullPointerException here.
     */
    public final void setState(MailState state) {
        this.state = state.toString();
    }

    /**
     * Removes both marker tags but keeps the text between them, e.g.
     * "a<FOR_DELETED>b</FOR_DELETED>c" becomes "abc"; the stored field is left unchanged.
     */
    public String getMessage() {
        // Drop the deletion markers but keep the text between them
        String message = Strings.CS.replace(this.message, DELETE_START_TAG, "");

        message = Strings.CS.replace(message, DELETE_END_TAG, "");

        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setMessageBody(MailBody body) {
        this.message = body.toString();
    }

    public final void setType(MailType type) {
        this.type = type;
    }

    /**
     * Builds the log text for failed sends, e.g. type TEST and recipient r give
     * "test_mail_failed_for_r"; without a type only the recipient is returned.
     */
    public String getErrorMessage() {
        if (type == null) {
            return recipient;
        }

        return type.getErrorMessage() + recipient;
    }

    /**
     * Replaces the stored message, so the deleted blocks are gone for good, unlike the view that
     * getMessage returns.
     */
    final void removeDeletedBlocks() {
        message = stripDeletedBlocks(message);
    }

    private String stripDeletedBlocks(String message) {
        // Remove 'for deleted' blocks
        int index;

        // Each pass cuts from the first start tag through the first end tag, tags included, and
        // repeats until no start tag is left, e.g. "a<FOR_DELETED>b</FOR_DELETED>c" becomes "ac".
        while ((index = Strings.CS.indexOf(message, DELETE_START_TAG)) != -1) {
            StringBuilder builder = new StringBuilder();

            builder.append(StringUtils.substring(message, 0, index));

            // A start tag with no end tag anywhere in the message aborts with
            // IllegalArgumentException.
            if ((index = Strings.CS.indexOf(message, DELETE_END_TAG)) == -1) {
                throw new IllegalArgumentException("delete_end_tag_is_missing");
            }

            builder.append(StringUtils.substring(message, index + DELETE_END_TAG.length()));

            message = builder.toString();
        }

        return message;
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        return JsonConverter.buildObject(json -> {
            json.putString("id", getId());
            json.putEnum("type", type);

            // The state stays null until a send attempt; when present it is upper-cased and parsed
            // back into the enum.
            if (state != null) {
                json.putEnum("state", MailState.valueOf(state.toUpperCase()));
            }

            json.putString("recipient", recipient);
            json.putString("subject", subject);
            json.putString("message", message);
            json.putLong("createTime", getCreateTimeInMillis());
        });
    }

}
