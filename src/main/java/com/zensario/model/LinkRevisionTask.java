/*
 * A Lockable task that records link revisions for a set of link ids under a lock key built from
 * the task key. The constructor captures the request's current Book; lock then runs with that book
 * temporarily cached and always puts back whatever book the request had before. Callers register
 * ids with addId or removeId before lock runs.
 */
package com.zensario.model;

import com.zensario.base.RequestContext;
import com.zensario.base.callback.Lockable;
import com.zensario.book.domain.Book;
import com.zensario.model.executor.LinkRevisionInserter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LinkRevisionTask implements Lockable {

	private final Class<? extends LinkedModel> linkClass;
	private final RevisionType revisionType;
	private final String       taskKey;
	private final Book         book;
	private final StringBuilder     linksBuffer  = new StringBuilder();
	private final Set<String>       ids          = new HashSet<>();

	public LinkRevisionTask(Class<? extends LinkedModel> linkClass, String taskKey, RevisionType revisionType) {
		this.linkClass = linkClass;
		this.revisionType = revisionType;
		this.taskKey = taskKey;
		// Captured at construction so that lock can run against this book even if the request has
		// since switched to another one.
		book = RequestContext.getModel(Book.class);
	}

	@Override
	public final String getKey() {
		return "LINK_REVISION_TASK_" + taskKey;
	}

	/**
	 * Links are validated unless the revision type is RESTORE. The links for the collected ids are
	 * then loaded and serialised as comma-separated id-prev-next triples, and the inserter runs
	 * only when at least one link was found. For example, links a (prev x, next b) and b (prev a,
	 * next y) give the text a-x-b,b-a-y.
	 */
	@Override
	public final void lock() {
		final Book currentBook = RequestContext.getModel(Book.class);

		if (book != null) {
			RequestContext.cacheModel(book);
		}

		try {
			if (!RevisionType.RESTORE.equals(revisionType)) {
				ModelQueries.validateLinks(linkClass, taskKey);
			}

			List<Link> links;

			if (ids.isEmpty()) {
				links = Collections.emptyList();
			} else {
				final Condition condition = new Condition();

				condition.addInValues("ID", ids.toArray(new String[0]));
				links = ModelQueries.findLinks(linkClass, condition);
			}

			if (!links.isEmpty()) {
				// Reset on each run so that a second call does not append to the text left by the
				// first.
				linksBuffer.setLength(0);
				boolean first = true;

				for (final Link link : links) {
					if (first) {
						first = false;
					} else {
						linksBuffer.append(",");
					}

					linksBuffer.append(link.getId() + "-" + link.getPrevId() + "-" + link.getNextId());
				}

				new LinkRevisionInserter(linkClass, linksBuffer.toString(), taskKey, revisionType).execute();
			}

		} finally {
			restoreBook(currentBook);
		}
	}

	/**
	 * If the request had no book before lock, the book cached by lock is removed rather than left
	 * in place.
	 */
	private static void restoreBook(Book currentBook) {
		if (currentBook == null) {
			RequestContext.removeModel(Book.class);

		} else {
			RequestContext.cacheModel(currentBook);
		}
	}

	public final void addId(String id) {
		ids.add(id);
	}

	public final void removeId(String id) {
		ids.remove(id);
	}
}
