package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.model.Model;
import com.zensario.task.domain.Todo;

import java.util.List;

public final class TodoCreateHandler extends EventDispatcher {
	
	public TodoCreateHandler(final EventType eventType) {
		super(eventType);
	}

	@Override
	protected final void prepareEvent(final Event event, final Model model, final User user) {
		final Todo todo = (Todo) model;
		// May be null if getTargetUsers has not stored "b" or the book lookup found nothing.
		final Book book = (Book)todo.getAttribute("b");
		
		String i18n = null;
		switch (todo.getType()) {
			case CHANGE_REQUEST:
				i18n = "label.event_for_change_request_create";
				break;
			case REVIEW_REQUEST:
				i18n = "label.event_for_review_request_create";
				break;
		}
		
		event.setTitle(I18n.formatIn(user.getLocale(), i18n, Users.getDisplayName(todo.getCreator()),
				book == null ? "" : book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD)));
		event.setContent(todo.getDescription());
		event.setUrl("/!#/r/todo/view/" + todo.getId());
	}

	@Override
	protected final List getTargetUsers(final Model model) {
		final Todo todo =(Todo) model;
		final Book book = BookUtils.findBookById(todo.getStringAttribute("R_SUBJECT"));
		todo.setAttribute("b", book);
		return todo.getUsers();
	}

	@Override
	protected final void onEventNotified(final Event event, final Model model, final User user) {
		final Todo todo = (Todo) model;
		new TodoMail(user, todo, event).sendAll();
	}

}
