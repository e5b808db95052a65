/*
 * Stores per-user favorites by type and subject id and offers static queries scoped to the user
 * from RequestContext. Query methods return null or an empty list when there is no request user.
 * FavoriteBeforePersist is registered as the @OnLoad handler and trims the OPENED entries, using
 * MAX_SIZE_OF_OPENED.
 */
package com.zensario.app.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.FavoriteType;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Book;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.annotation.OnLoad;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OnLoad(handler=FavoriteBeforePersist.class)
public class Favorite extends Model {
	
	/**
	 * The cap that FavoriteBeforePersist keeps for OPENED entries.
	 */
	static final int MAX_SIZE_OF_OPENED = 19;
	
	private static final long serialVersionUID = -3336706870810461518L;

	public static Favorite find(FavoriteType type, String subject) {
		User user = RequestContext.getUser();
		if (user == null) {
			return null;
		}
		
		Condition condition = new Condition();
		condition.addEqual("R_TYPE", type);
		condition.addEqual("R_SUBJECT", subject);
		condition.addEqual("R_CREATOR", user.getUserid());
		List<Favorite> list = ModelQueries.findAll(Favorite.class, condition);
		if (list.isEmpty()) {
			return null;
		}
		// If duplicates exist, only the first one returned is used.
		return list.get(0);
	}
	
	public static Set<String> getChapterSubjects(Book book, User user) {
		Condition condition = new Condition();
		condition.addEqual("R_TYPE", FavoriteType.CHAPTER);
		condition.addEqual("R_CREATOR", user.getUserid());
		// Limits the result to subjects whose chapter R_ID appears among the R_CHAPTER rows with
		// this book's R_BOOK_ID.
		condition.addInSubquery("R_SUBJECT", "R_ID", "R_CHAPTER", (c) -> {
			c.addEqual("R_BOOK_ID", book.getId());
		});
		final Set<String> subjects = new HashSet<>();
		ModelQueries.forEach(
				Favorite.class, 
				condition, 
				(f) -> {
					subjects.add(f.subject);
				});
		return subjects;
	}
	
	public static List<Favorite> getOpened() {
		User user = RequestContext.getUser();
		if (user == null) {
			return Collections.emptyList();
		}
		
		return ModelQueries.findAll(
				Favorite.class, 
				(c) -> {
					c.addEqual("R_TYPE", FavoriteType.OPENED);
					c.addEqual("R_CREATOR", user.getUserid());
				});
	}
	
	public static List<Favorite> getNotOpened() {
		User user = RequestContext.getUser();
		if (user == null) {
			return Collections.emptyList();
		}
		
		return ModelQueries.findAll(
				Favorite.class, 
				(c) -> {
					// Everything except OPENED entries, for the current user only.
					c.addNotEqual("R_TYPE", FavoriteType.OPENED);
					c.addEqual("R_CREATOR", user.getUserid());
				});
	}
	
	public static void deleteByUser(User user) {
		ModelQueries.delete(Favorite.class, (c) -> {
			c.addEqual("R_CREATOR", user.getUserid());
		});
	}
	
	private FavoriteType type;

	private String subject;
	
	public FavoriteType getType() {
		return type;
	}

	public final void setType(FavoriteType type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}
	
	public final void setSubject(String subject) {
		this.subject = subject;
	}
	
}
