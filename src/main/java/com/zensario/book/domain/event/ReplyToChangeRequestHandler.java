package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.domain.Watch;
import com.zensario.base.domain.WatchType;
import com.zensario.base.domain.Watches;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.task.domain.Todo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReplyToChangeRequestHandler extends EventDispatcher {
	
	private final EventMessageBuilder htmlHelper;
	
	public ReplyToChangeRequestHandler(){
		super(EventType.REPLY_TO_CHANGE_REQUEST);
		this.htmlHelper = new EventMessageBuilder();
	}
	
	@Override
	protected final void prepareEvent(final Event event, final Model model, final User owner) {
		final Todo todo = (Todo)model;
		// "c" is only set by getTargetUsers below; it is absent if that method returned early for
		// a missing chapter or book.
		final Chapter chapter = (Chapter)todo.getAttribute("c");
		final JsonObject replyJson = todo.findReply(todo.getStringAttribute("_EVENT_REPLY_ID_"));
		final User trigger = Users.findByUserid(todo.getStringAttribute("_EVENT_TRIGGER_"));
		event.setTitle(this.htmlHelper.getEventMessage(this.getEventType(), trigger, chapter));
		event.setContent(replyJson.getString("content"));
		event.setTargetId(chapter.getId());
		event.setUrl("/r/todo/open_subject/" + todo.getId());
	}
	
	@Override
	protected final List getTargetUsers(final Model model) {
		final Todo todo = (Todo)model;
		final Chapter chapter = todo.getChapter();
		if(chapter == null) {
			return Collections.emptyList();
		}
		final Book book = chapter.getBook();
		if(book == null) {
			return Collections.emptyList();
		}

		todo.setAttribute("b", book);
		todo.setAttribute("c", chapter);
		final String creator = todo.getCreator();
		final String trigger = todo.getStringAttribute("_EVENT_TRIGGER_");
		final List<User> users = new ArrayList<User>();
		// user is reused for each lookup. The assignment inside each condition adds only users
		// that findUser resolves.
		User user = null;
		if((user = Users.findUser(creator)) != null) {
			users.add(user);
		}
		final List<Watch> watches = Watches.findWatches(WatchType.BOOK, book.getId());
		for(final Watch watch: watches) {
			final String _user = watch.getCreator();
			// Watchers are skipped if they are the trigger or the creator. Other watchers are not
			// checked against each other, so a user with two watches on the book is added twice.
			if(!_user.equals(trigger) && !_user.equals(creator)){
				if((user = Users.findUser(watch.getCreator())) != null){
					users.add(user);
				}
			}
		}
		return users;
	}

	@Override
	protected final void onEventNotified(final Event event, final Model model, final User owner) {
		final Todo todo = (Todo)model;
		final JsonObject replyJson = todo.findReply(todo.getStringAttribute("_EVENT_REPLY_ID_"));
		new ReplyMail().send(event, owner, todo, replyJson);
	}
}
