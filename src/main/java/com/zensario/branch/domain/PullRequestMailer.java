/*
 * Mails one event to one user. The subject is the event title. The body is the HTML-escaped title
 * followed by a link to the absolute event URL, labelled in the user's locale.
 */
package com.zensario.branch.domain;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.HtmlLink;
import com.zensario.book.domain.event.EventMessageBuilder;
import com.zensario.util.AppUtils;

import org.apache.commons.lang3.StringEscapeUtils;

final class PullRequestMailer extends EventMailer {
    private final Event event;

    private final EventMessageBuilder linkBuilder;

    PullRequestMailer(User user, Event event) {
        // The mail type is taken from the event's type, so each pull request event kind mails
        // under its own type.
        super(user, event.getType().getMailType());
        linkBuilder = new EventMessageBuilder();
        this.event = event;
    }

    @Override
    protected final String buildSubject(User user) {
        return event.getTitle();
    }

    @Override
    protected final String buildBody(User user) {
        XmlWriter writer = new XmlWriter();
        // The title is escaped because it goes into HTML, and the link label is translated for the
        // recipient.
        String linkHtml = StringEscapeUtils.escapeHtml4(event.getTitle()) + " " + HtmlLink.link(AppUtils.toAbsoluteUrl(event.getUrl()),
                I18n.translateIn(user.getLocale(), "label.view"));
        EventMessageBuilder.appendText(writer, linkHtml);
        return writer.toString();
    }
}
