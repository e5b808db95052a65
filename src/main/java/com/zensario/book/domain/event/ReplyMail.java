package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.Mail;
import com.zensario.base.tool.mail.MailSender;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.HtmlLink;
import com.zensario.json.JsonObject;
import com.zensario.task.domain.Todo;
import com.zensario.util.AppUtils;

final class ReplyMail {
	private final EventMessageBuilder htmlHelper;
	
	ReplyMail() {
		this.htmlHelper = new EventMessageBuilder();
	}
	
	final void send(final Event event, final User user, final Todo todo, final JsonObject reply) {
		final MailSender sender = new MailSender();
		final Mail mail = new Mail();
		mail.setRecipient(user.getEmail());
		mail.setSubject(event.getTitle());
		// The mail type is fixed here; the event's own type is not consulted.
		mail.setType(MailType.REPLY_TO_CHANGE_REQUEST);
		
		final XmlWriter body = new XmlWriter();
		// toAbsoluteUrl turns the same site path the handler stores as the event URL into a full
		// link, labelled in the recipient's locale.
		final String title = event.getTitle() + " " + HtmlLink.link(AppUtils.toAbsoluteUrl("/r/todo/open_subject/" + todo.getId()), 
			I18n.translateIn(user.getLocale(), "label.view"));
		
		EventMessageBuilder.appendText(body, title);
		EventMessageBuilder.appendSeparator(body);
		EventMessageBuilder.appendText(body, reply.getString("content"));
		mail.setMessage(body.toString());
		
		sender.send(mail);
	}
}
