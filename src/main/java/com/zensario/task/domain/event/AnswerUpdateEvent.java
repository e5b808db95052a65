/*
 * Dispatches answer-update notifications from a combined history of the answer, where the first
 * snapshot holds the state before and the last holds the state after. prepareCombinedEvent diffs
 * the initial description against the current one and writes highlighted markup back into both
 * snapshots. It then builds the title, the content and the link. onCombinedNotified mails the same
 * two snapshots through AnswerUpdateMail.
 */
package com.zensario.task.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.diff.DiffResult;
import com.zensario.base.tool.diff.TextDiffer;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.model.Model;
import com.zensario.outline.RichEditorRenderer;
import com.zensario.task.domain.Answer;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.Strings;

public final class AnswerUpdateEvent extends EventDispatcher {

    private final EventHelper helper = new EventHelper();

    public AnswerUpdateEvent() {
        super(EventType.ANSWER_UPDATE);
    }

    @Override
    protected final List getTargetUsers(Model trigger) {
        Answer answer = (Answer) trigger;
        return helper.participantsExceptTrigger(answer);
    }

    @Override
    protected final void prepareCombinedEvent(Event event, ValueHistory valueHistory, User triggeredUser) {
        // If only one update was recorded, first and last are the same object, so before and after
        // are read from one answer.
        final Answer originalAnswer = (Answer) valueHistory.getFirst();
        final Answer updatedAnswer = (Answer) valueHistory.getLast();
        // set title
        event.setTitle(this.helper.answerTitle(this.getEventType(), triggeredUser, updatedAnswer));
        // mark the differences between the initial and the updated description
        final String initialDescription = originalAnswer.getInitialDescription();
        // A null initial description is diffed as an empty string, so the current description is
        // compared against nothing.
        String oldText = "";
        if (initialDescription != null) {
            oldText = initialDescription;
        }
        final DiffResult diff = new TextDiffer(oldText, updatedAnswer.getDescription()).diff();
        // The diff's class markers are swapped for inline styles, so the strikethrough and
        // highlight colours travel with the markup itself.
        final String deletedHtml = Strings.CS.replace(diff.getOldText(), "class='deleted'",
            "style='background-color:rgb(255, 230, 230);color:black;text-decoration:line-through'");
        // The rendered deleted-text HTML is stored in the first snapshot's DESCRIPTION attribute;
        // any later reader of that attribute sees the marked version.
        originalAnswer.setAttribute("DESCRIPTION", new RichEditorRenderer().toHtml(deletedHtml));
        final String addedHtml = diff.getNewText();
        // This overwrites the updated answer's description with the added-text markup, so the
        // content block below and any later reader of this object get the highlighted text.
        updatedAnswer.setDescription(Strings.CS.replace(addedHtml, "class='added'", "style='background-color: rgb(190, 230, 250)'"));
        final Locale locale = triggeredUser.getLocale();
        // set content
        final XmlWriter xw = new XmlWriter();
        xw.openTag("div", "class", "rabbitz_markdown_content");
        xw.appendText(updatedAnswer.getDescription());
        xw.openTag("/div");
        xw.openTag("div", "class", "label");
        xw.appendText(I18n.translateIn(locale, "label.value_before_the_change"));
        xw.openTag("/div");
        xw.openTag("div", "class", "rabbitz_markdown_content");
        // The before block shows the first snapshot's initial description under the localized
        // label.
        xw.appendText(originalAnswer.getInitialDescription());
        xw.openTag("/div");
        event.setContent(xw.toString());
        // set url
        if (originalAnswer.getChannel().isOwnerOrCollaborator(triggeredUser)) {
            event.setUrl("!#/r/task/view/" + updatedAnswer.getTask().getId());
        } else {
            event.setUrl(updatedAnswer.getUrl());
        }
    }

    @Override
    protected final void onCombinedNotified(ValueHistory valueHistory, User triggeredUser) {
        final Answer originalAnswer = (Answer) valueHistory.getFirst();
        final Answer updatedAnswer = (Answer) valueHistory.getLast();
        // The mail receives both snapshots, so it can show the new description next to the initial
        // one.
        new AnswerUpdateMail(triggeredUser, originalAnswer, updatedAnswer).sendAll();
    }

}
