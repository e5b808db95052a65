package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.task.domain.Todo;
import com.zensario.util.AppUtils;

final class TodoMail extends EventMailer {
	
	private final Todo todo;
	private final Event event;
	
	TodoMail(final User user, final Todo todo, final Event event) {
		// The mail type is looked up by the event type's name, so every event type routed here
		// needs a MailType with the same name; otherwise valueOf throws IllegalArgumentException.
		super(user, MailType.valueOf(event.getType().toString()));
		this.todo = todo;
		this.event = event;
	}

	@Override
	protected final String buildSubject(final User user) {
		return TextMode.REMOVE_TAG.get(this.event.getTitle());
	}
	
	@Override
	protected final String buildBody(final User user) {
		final XmlWriter xmlWriter = new XmlWriter();
		// The pre block keeps the description's line breaks and spacing as written.
		xmlWriter.openTag("pre");
		xmlWriter.appendText(this.todo.getDescription());
		xmlWriter.openTag("/pre");
		xmlWriter.openTag("p");
		// The event URL is site-relative, so toAbsoluteUrl makes it usable from a mail client.
		xmlWriter.openTag("a", "href", AppUtils.toAbsoluteUrl(event.getUrl())).appendText(I18n.translateWithArgs("label.view_detail", user.getLocale())).openTag("/a");
		xmlWriter.openTag("/p");
		return xmlWriter.toString();
	}
}
