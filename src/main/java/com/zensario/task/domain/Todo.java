/*
 * Represents a to-do tied to a book. A change request keeps a feedback id in description, a
 * proofreading item keeps a chapter element id there, and other types keep text, which
 * getDescription escapes. Users, replies and inner revisions share one JSON object that is created
 * lazily by the mutators. The constructors bind the chapter and bump the book's open to-do
 * counter, addRevision appends a revision and saves, and getInnerRevisions fills in user summaries
 * and display content. toJson builds separate shapes for the SIMPLE, LIST and API modes.
 */
package com.zensario.task.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.WebUtils;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.OpenTodoCounter;
import com.zensario.book.feedback.Feedback;
import com.zensario.comment.domain.CommentQuery;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.model.InnerRevisionType;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class Todo extends Model {

	// ---------------------------------------------------------------------------------------------
	// Finder
	// ---------------------------------------------------------------------------------------------

	public static List<Todo> findByBook(final Book book) {
		final OrderBy orderBy = RequestContext.requireUser().isPreferenceEnabled("todo_sort_by_create") //
				? OrderBy.desc("R_CREATE_TIME") //
				: OrderBy.desc("R_UPDATE_TIME");

		// R_SUBJECT holds the book id, as set by bindChapter.
		return ModelQueries.findAll(Todo.class, c -> c.addEqual("R_SUBJECT", book.getId()), orderBy);
	}

	public static void createOrUpdateForElement(final ChapterElement element) {
		// A proofreading to-do is identified by its book id plus element id, so a repeated call
		// only records an UPDATED revision and creates no duplicate.
		final Todo oldOne = ModelQueries.findOne(Todo.class, c -> {
			c.addEqual("R_SUBJECT", element.getChapter().getStringAttribute("R_BOOK_ID"));
			c.addEqual("R_DESCRIPTION", element.getId());
		});

		if (oldOne == null) {
			// No explicit insert happens here; addRevision ends with a save call.
			final Todo newOne = new Todo(element);

			newOne.addRevision(InnerRevisionType.CREATED);
		} else {
			oldOne.addRevision(InnerRevisionType.UPDATED);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------------------------------

	public Todo() {
	}

	public Todo(final Feedback feedback) {
		this.type = TodoType.CHANGE_REQUEST;
		this.status = Status.OPENED;
		this.description = feedback.getId();

		// If no chapter is found, bindChapter does nothing and R_SUBJECT stays unset, so
		// getChapter later falls back to the feedback's subject.
		bindChapter(Chapter.findById(feedback.getSubject()));
	}

	public Todo(final ChapterElement element) {
		this.type = TodoType.PROOFREADING;
		this.status = Status.OPENED;
		this.description = element.getId();

		bindChapter(element.getChapter());
	}

	// ---------------------------------------------------------------------------------------------
	// Bind
	// ---------------------------------------------------------------------------------------------

	public Book getBook() {
		return BookUtils.findBookById(getStringAttribute("R_SUBJECT"));
	}

	private void bindChapter(final Chapter chapter) {
		if (chapter != null) {
			final String bookId = chapter.getStringAttribute("R_BOOK_ID");

			setAttribute("R_SUBJECT", bookId);
			setAttribute("R_CHAPTER_ID", chapter.getId());

			// The counter is bumped on every construction with a chapter, before anything is
			// saved.
			OpenTodoCounter.getInstance().increment(bookId);
		}
	}

	public String getChapterId() {
		return getStringAttribute("R_CHAPTER_ID");
	}

	public Chapter getChapter() {
		String chapterId;

		// The stored chapter id wins. Without one, only change requests can resolve a chapter,
		// through their feedback, because getChangeRequest throws for other types.
		if (StringUtils.isNotBlank(chapterId = getChapterId())) {
			return Chapter.findById(chapterId);
		}

		if (type == TodoType.CHANGE_REQUEST) {
			final Feedback feedback = getChangeRequest();
			return feedback == null ? null : Chapter.findById(feedback.getSubject());
		}

		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Description
	// ---------------------------------------------------------------------------------------------

	public String getDescription() {
		// Change requests show the feedback comment text and proofreading items show the element
		// content, both unescaped. If the referenced record is missing, or for other types, the
		// stored description is returned HTML-escaped; a deleted feedback therefore shows its
		// escaped id.
		if (type == TodoType.CHANGE_REQUEST) {
			final Feedback feedback = getChangeRequest();

			if (feedback != null) {
				return feedback.getCommentText();
			}
		} else {
			if (type == TodoType.PROOFREADING) {
				final ChapterElement element = getChapterElement();

				if (element != null) {
					return element.getContent();
				}
			}
		}

		return WebUtils.escapeHtml(description);
	}

	/**
	 * Cache for getChapterElement, filled on first use.
	 */
	private ChapterElement proofreading;

	private String description;

	private TodoType type;

	private Status status;

	/**
	 * Holds the users, replies and revisions arrays; stays null until a mutator needs it.
	 */
	private JsonObject json;

	// ---------------------------------------------------------------------------------------------
	// Properties
	// ---------------------------------------------------------------------------------------------

	private Feedback feedback;

	/**
	 * Loads the feedback by the id in description and caches it. A null result is not cached, so a
	 * missing feedback is queried again on each call. Any type other than CHANGE_REQUEST throws
	 * IllegalStateException.
	 */
	public Feedback getChangeRequest() {
		if (feedback == null) {
			if (type == TodoType.CHANGE_REQUEST) {
				feedback = ModelQueries.findById(Feedback.class, description);
			} else {
				throw new IllegalStateException();
			}
		}

		return feedback;
	}

	/**
	 * Same lazy lookup as getChangeRequest, for PROOFREADING only; a missing element is looked up
	 * again on each call.
	 */
	public ChapterElement getChapterElement() {
		if (proofreading == null) {
			if (type == TodoType.PROOFREADING) {
				proofreading = ChapterElementHelper.findElementCached(description);
			} else {
				throw new IllegalStateException();
			}
		}

		return proofreading;
	}

	public final void setDescription(final String description) {
		this.description = description;
	}

	public TodoType getType() {
		return type;
	}

	public final void setType(final TodoType type) {
		this.type = type;
	}

	public Status getStatus() {
		return status;
	}

	public final void setStatus(final Status status) {
		this.status = status;
	}

	// ---------------------------------------------------------------------------------------------
	// Users
	// ---------------------------------------------------------------------------------------------

	public List<User> getUsers() {
		final List<User> all = new ArrayList<>();

		JsonArray users;

		// Stored entries are user identifiers; unknown users are dropped and the rest are sorted
		// by display name.
		if (json != null && (users = json.getArray("users")) != null) {
			for (JsonValue user : users.getItems()) {
				User userItem;

				if ((userItem = Users.findUser(user.toString())) != null) {
					all.add(userItem);
				}
			}

			all.sort(Comparator.comparing(User::getName));
		}

		return all;
	}

	public final void setUsers(final JsonArray users) {
		// A null or empty list clears the stored users and keeps replies and revisions.
		if (users == null || users.isEmpty()) {
			if (this.json != null) {
				this.json.putValue("users", new JsonArray());
			}
		} else {
			// The JSON object is created only when there are users to store.
			if (this.json == null) {
				this.json = new JsonObject();
			}

			this.json.putValue("users", users);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Replies
	// ---------------------------------------------------------------------------------------------

	public final JsonObject findReply(final String id) {
		// Linear scan in which the first reply with a matching id wins; a null id throws
		// NullPointerException.
		for (JsonObject reply : getReplies()) {
			if (id.equals(reply.getString("id"))) {
				return reply;
			}
		}

		return null;
	}

	/**
	 * Builds a new list each call; each stored item is cast to JsonObject.
	 */
	public List<JsonObject> getReplies() {
		final List<JsonObject> replies = new ArrayList<>();

		JsonArray items;

		if (json != null && (items = json.getArray("replies")) != null) {
			for (JsonValue item : items.getItems()) {
				replies.add((JsonObject) item);
			}
		}

		return replies;
	}

	public final void addReply(final JsonObject reply) {
		if (json == null) {
			json = new JsonObject();
		}

		JsonArray replies;

		// The replies array is created and attached on first use, and the reply is then appended
		// to it.
		if ((replies = json.getArray("replies")) == null) {
			replies = new JsonArray();

			json.putValue("replies", replies);
		}

		replies.addValue(reply);
	}

	// ---------------------------------------------------------------------------------------------
	// Persistence
	// ---------------------------------------------------------------------------------------------

	@Override
	public void insert() {
		super.insert();

		if (type == TodoType.REVIEW_REQUEST) {
			EventRegistry.dispatch(this, EventType.TODO_CREATE);
		}
	}

	@Override
	public void delete() {
		// Comments on this to-do are removed before the to-do itself.
		CommentQuery.deleteBySubject(this);

		super.delete();
	}

	// ---------------------------------------------------------------------------------------------
	// Revisions
	// ---------------------------------------------------------------------------------------------

	public JsonArray getInnerRevisions() {
		JsonArray revisions = null;

		if (json != null) {
			revisions = json.getArray("revisions");
		}

		if (revisions == null) {
			revisions = new JsonArray();
		}

		// A CREATED revision is stored without user and time, so those are taken here from the
		// model's creator and create time.
		if (!revisions.isEmpty()) {
			JsonObject firstRev = revisions.getObjectAt(0);
			if (InnerRevisionType.CREATED.toString().equals(firstRev.getString("type"))) {
				firstRev.putString("user", getCreator());
				firstRev.putLong("time", getCreateTimeInMillis());
			}
		}

		revisions.forEachObject(revision -> {
			final Model user;

			// Every revision's "user" is replaced with the summary of the user who made that
			// revision.
			if ((user = Users.findUser(revision.getString("user"))) != null) {
				revision.putValue("user", user.toJson(JsonMode.SIMPLE));
			}

			String content;

			// A stored description is used as the content. Otherwise a status change is rendered
			// as a badge, for example APPROVED with the text of label.approved, and an approval
			// request shows the approver's name, or the raw id when no user matches. Any other
			// type gets null content.
			if ((content = revision.getString("description")) == null) {
				final InnerRevisionType revType;

				if ((revType = InnerRevisionType.valueOf(revision.getString("type"))) == InnerRevisionType.STATUS_CHANGED) {
					// A STATUS_CHANGED revision without a status fails here with
					// NullPointerException; the same holds for a REQUESTED revision without an
					// approver.
					final String status = Objects.requireNonNull(revision.getString("status"));
					content = String.format("<ui-badge data-type=\"%s\">%s</ui-badge>", status, I18n.translate("label." + status.toLowerCase()));
				} else if (revType == InnerRevisionType.REQUESTED) {
					final User approverUser;

					String approver = Objects.requireNonNull(revision.getString("approver"));

					if ((approverUser = Users.findUser(approver)) != null) {
						approver = approverUser.getName();
					}

					content = String.format("<ui-array><ui-plain>%s</ui-plain><ui-icon>keyboard_arrow_down</ui-icon><ui-user>%s</ui-user></ui-array>",
							I18n.translate("label.approver"), approver);
				}
			}

			revision.putString("content", content);
		});

		return revisions;
	}

	public final void addRevision(final InnerRevisionType revisionType) {
		if (json == null) {
			this.json = new JsonObject();
		}

		JsonArray revisions;

		if ((revisions = this.json.getArray("revisions")) == null) {
			revisions = new JsonArray();

			this.json.putValue("revisions", revisions);
		}

		final JsonObject revision = new JsonObject();

		revision.putEnum("type", revisionType);

		// The revision is attached before it is filled, and the whole model is saved at the end.
		revisions.addValue(revision);

		if (revisionType == InnerRevisionType.CREATED || revisionType == InnerRevisionType.UPDATED) {
			// Snapshots the description as getDescription renders it, for example the feedback
			// text of a change request.
			revision.putString("description", getDescription());
		} else if (revisionType == InnerRevisionType.STATUS_CHANGED) {
			revision.putEnum("status", getStatus());
		} else if (revisionType == InnerRevisionType.REQUESTED) {
			revision.putString("approver", getStringAttribute("R_APPROVER"));
		}

		// CREATED revisions get no user or time here; getInnerRevisions supplies them from the
		// creator and create time.
		if (revisionType != InnerRevisionType.CREATED) {
			revision.putString("user", RequestContext.requireUser().getUserid());
			revision.putLong("time", RequestContext.getStartTime());
		}

		super.save();
	}

	// ---------------------------------------------------------------------------------------------
	// JSON
	// ---------------------------------------------------------------------------------------------

	@Override
	public JsonObject toJson(final JsonMode mode) {
		// SIMPLE adds users to the id and raw description. LIST and API overwrite description with
		// the rendered text and add type and status. Any other mode yields only id and
		// description.
		final JsonObject object = new JsonObject();

		object.putString("id", getId());
		object.putString("description", description);

		if (mode == JsonMode.SIMPLE) {
			if (json != null && json.hasKey("users")) {
				object.putValue("users", json.getValue("users"));
			}
		} else if (mode == JsonMode.LIST) {
			object.putEnum("type", getType());
			object.putEnum("status", getStatus());

			final String creator;
			object.putString("creator", creator = getCreator());
			object.putString("creatorName", Users.getDisplayName(creator));

			object.putLong("createTime", getCreateTimeInMillis());
			object.putLong("updateTime", getUpdateTimeInMillis());

			ChapterElement element;

			boolean removed = false;

			// A to-do is marked removed when its feedback is gone, or when its element is gone or
			// is no longer styled as proofreading. The type checks keep the getters from throwing.
			if (type == TodoType.CHANGE_REQUEST && getChangeRequest() == null) {
				removed = true;
			} else if (type == TodoType.PROOFREADING && ((element = getChapterElement()) == null || element.getStyleType() != StyleType.PROOFREADING)) {
				removed = true;
			}

			if (removed) {
				object.putBoolean("removed", true);
			}

			object.putString("description", getDescription());
			object.putString("chapter", getStringAttribute("R_CHAPTER_ID"));

			String approver;

			if ((approver = getStringAttribute("R_APPROVER")) != null) {
				object.putString("approver", Users.getDisplayName(approver));
			}
		} else if (mode == JsonMode.API) {
			object.putEnum("type", getType());
			object.putEnum("status", getStatus());

			object.putString("description", getDescription());

			Book book;
			Chapter chapter;

			if ((book = getBook()) != null) {
				object.putObject("document", e -> {
					e.putString("id", book.getId());
					e.putEnum("type", book.getType());
					e.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
				});
			}

			if ((chapter = getChapter()) != null) {
				object.putObject("chapter", e -> {
					e.putString("id", chapter.getId());
					e.putEnum("type", chapter.getType());
					e.putString("title", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
				});
			}

			object.putLong("createTime", getCreateTimeInMillis());

			String creator;

			if ((creator = getCreator()) != null) {

				final User user;

				if ((user = Users.findUser(creator)) != null) {
					object.putObject("creator", e -> {
						e.putString("id", user.getId());
						e.putString("userId", user.getUserid());
						e.putString("name", user.getName());
						e.putString("email", user.getEmail());
					});
				}
			}

			JsonArray revisions;

			if (json != null && (revisions = json.getArray("revisions")) != null) {
				ListIterator<JsonValue> iterator;

				final List<JsonValue> items = revisions.getItems();

				// Walks revisions from newest to oldest, so requestTime and requester come from
				// the latest REQUESTED revision.
				iterator = items.listIterator(items.size());

				while (iterator.hasPrevious()) {
					final JsonObject revision = (JsonObject) iterator.previous();

					if (!Status.REQUESTED.toString().equals(revision.getString("type"))) {
						continue;
					}

					object.putLong("requestTime", revision.getLong("time"));

					final User requester;

					if ((requester = Users.findUser(revision.getString("user"))) != null) {
						object.putObject("requester", e -> {
							e.putString("id", requester.getId());
							e.putString("userId", requester.getUserid());
							e.putString("name", requester.getName());
							e.putString("email", requester.getEmail());
						});
					}

					break;
				}

				iterator = items.listIterator(items.size());

				// approveTime comes from the latest status change to APPROVED or REJECTED; other
				// status changes are skipped.
				while (iterator.hasPrevious()) {
					final JsonObject revision = (JsonObject) iterator.previous();

					if (!"STATUS_CHANGED".equals(revision.getString("type"))) {
						continue;
					}

					String status = revision.getString("status");

					if (!Status.APPROVED.toString().equals(status) && !Status.REJECTED.toString().equals(status)) {
						continue;
					}

					object.putLong("approveTime", revision.getLong("time"));

					break;
				}
			}

			String approver;
			User approverUser;

			if ((approver = getStringAttribute("R_APPROVER")) != null) {
				if ((approverUser = Users.findUser(approver)) != null) {
					object.putObject("approver", e -> {
						e.putString("id", approverUser.getId());
						e.putString("userId", approverUser.getUserid());
						e.putString("name", approverUser.getName());
						e.putString("email", approverUser.getEmail());
					});
				}
			}
		}

		return object;
	}

	// ---------------------------------------------------------------------------------------------
	// Overriding java.lang.Object
	// ---------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		// An id followed by a slash and the type, for example abc/PROOFREADING.
		return String.format("%s/%s", getId(), getType());
	}

	// ---------------------------------------------------------------------------------------------
	// Serialization
	// ---------------------------------------------------------------------------------------------

	private static final long serialVersionUID = -8760898809959380438L;

}
