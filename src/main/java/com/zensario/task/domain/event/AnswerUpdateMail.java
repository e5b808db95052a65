/*
 * Formats the mail for an answer update, using the earlier snapshot and the updated answer. The
 * subject names the updated answer's updater and its task's title. The body repeats that subject
 * with a View link and shows the current description. After a spacer and the change label, it
 * shows the initial description from the earlier snapshot.
 */
package com.zensario.task.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.task.domain.Answer;
import com.zensario.task.domain.Task;

import java.util.Locale;

public final class AnswerUpdateMail extends EventMailer {

    private final Answer answer;
    private final Answer updatedAnswer;

    private final EventHelper helper = new EventHelper();

    public AnswerUpdateMail(User mailReceiver, Answer answer, Answer updatedAnswer) {
        super(mailReceiver, MailType.ANSWER_UPDATE);
        this.answer = answer;
        this.updatedAnswer = updatedAnswer;
    }

    @Override
    protected final String buildSubject(User mailReceiver) {
        final Task task = this.updatedAnswer.getTask();
        // The name comes from the updated answer's updater, not from the event-trigger attribute
        // used for recipient filtering.
        final String triggerName = Users.getDisplayName(this.updatedAnswer.getUpdater());
        return I18n.formatIn(
            mailReceiver.getLocale(), "label.event_for_update_answer",
            triggerName, task.getTitleHtml()
        );
    }

    @Override
    protected final String buildBody(User mailReceiver) {
        Locale lc = mailReceiver.getLocale();
        // buildSubject is called again, so the body's opening line matches the subject in the
        // receiver's locale.
        XmlWriter xw = this.helper.answerBody(mailReceiver, this.buildSubject(mailReceiver), this.updatedAnswer);
        this.helper.appendSeparator(xw);
        this.helper.appendText(xw, EventHelper.absoluteImageUrls(this.updatedAnswer.getDescription()));
        this.helper.appendSpacer(xw);
        this.helper.appendChangeValue(xw, lc);
        this.helper.appendText(xw, EventHelper.absoluteImageUrls(this.answer.getInitialDescription()));
        return xw.toString();
    }

}
