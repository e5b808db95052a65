/*
 * Persistent channel model that groups tasks and answers three kinds of question: which tasks to
 * list for a selector and category, whether a user may see the channel, and how it is rendered as
 * JSON. listTasks builds one Condition per selector and hands it to ModelQueries.paginate, newest
 * first. The publishing record is looked up lazily and cached in a field, and access checks go
 * through AccessControlHelper with OWNER and COLLABORATOR entries. ChannelBeforeDelete is attached
 * through the @OnSave annotation.
 */
package com.zensario.task.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.FavoriteType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.WatchType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ConditionGroup;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.PageList;
import com.zensario.model.annotation.OnSave;
import com.zensario.task.controller.Selector;
import com.zensario.util.AppUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@OnSave(handler=ChannelBeforeDelete.class)
public class Channel extends Model {
	
	private static final long serialVersionUID = -7101227498604848232L;

	public static Channel findById(String id) {
		return ModelQueries.findById(Channel.class, id);
	}
	
	private String name;

	private ChannelType type;

	private Locale locale;
	
	private String description;

	/**
	 * Publishing.NONE marks "not looked up yet"; after getPublishing runs, null means the channel
	 * has no publishing and any other value is the cached record.
	 */
	private Publishing publishing = Publishing.NONE;

	public String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public ChannelType getType() {
		return type;
	}

	public final void setType(ChannelType type) {
		this.type = type;
	}

	public Locale getLocale() {
		return locale;
	}

	public final void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns an empty page when the selector needs a signed-in user and none is present. TICKET
	 * lists ticket tasks of this channel; every other selector lists QA and POST tasks, narrowed
	 * to zero answers for UNANSWERED, to the user's favorites for STARRED or to the user's watches
	 * for I_M_FOLLOWING. A category matches itself and all its descendants.
	 */
	public final PageList<Task> listTasks(Selector selector, Category category, int page) {
		User user = RequestContext.getUser();
		if (selector.requireUser() && user == null) {
			return new PageList<Task>();
		}
		Condition condition;
		if (selector == Selector.TICKET) {
			List<PeerGroup> peerGroups = PeerGroup.findForUser(user);
			// Without peer groups only the user's own tickets qualify, so the access-control
			// subquery is built only when there is at least one group to put in its OR list.
			if (peerGroups.isEmpty()) {
				condition = Condition.ofPairs("R_CHANNEL_ID", getId());
				condition.addEqual("R_TYPE", TaskType.TICKET.toString());
				condition.addEqual("R_CREATOR", user.getUserid());
				if (category != null) {
					condition.addInRelatedIds("R_CATEGORY_MAP", "R_TARGET_ID", "R_CATEGORY_ID", collectCategoryIds(category));
				}
			} else {
				// tickets created by the user or shared with one of the user's peer groups
				ConditionGroup outerGroup = new ConditionGroup();
				outerGroup.addCondition(tc -> {
					tc.addEqual("R_CHANNEL_ID", getId());
					tc.addEqual("R_TYPE", TaskType.TICKET.toString());
				});
				// OR group: the user created the ticket, or the ticket is the subject of a
				// TICKET_PEER_GROUP access entry whose accessor is any of the user's peer groups.
				outerGroup.addNestedGroup(ConditionClauseType.OR, oc -> {
					oc.add(Condition.ofPairs("R_CREATOR", user.getUserid()));
					oc.addCondition(acc -> acc.addInSubqueryGroup("R_ID", "R_SUBJECT", "R_ACCESS_CONTROL", ac -> {
						ac.add(Condition.ofPairs("R_TYPE", AccessControlType.TICKET_PEER_GROUP.toString()));
						ac.addCondition(ConditionClauseType.OR, ag -> {
							for (PeerGroup peerGroup : peerGroups) {
								ag.addEqual("R_ACCESSOR", peerGroup.getId());
							}
						});
					}));
				});
				if (category != null) {
					outerGroup.addCondition(cc -> {
						cc.addInRelatedIds("R_CATEGORY_MAP", "R_TARGET_ID", "R_CATEGORY_ID", collectCategoryIds(category));
					});
				}
				condition = outerGroup.toCondition();
			}
		} else {
			condition = Condition.ofPairs("R_CHANNEL_ID", getId());
			condition.addInValues("R_TYPE", TaskType.QA, TaskType.POST);
			if (selector == Selector.UNANSWERED) {
				condition.addEqual("R_ANSWER_COUNT", 0);
			} else if (selector == Selector.STARRED) {
				condition.addInSubquery("R_ID", "R_SUBJECT", "R_FAVORITE", fc -> {
					fc.addEqual("R_TYPE", FavoriteType.TASK);
					fc.addEqual("R_CREATOR", user.getUserid());
				});
			} else if (selector == Selector.I_M_FOLLOWING) {
				condition.addInSubquery("R_ID", "R_SUBJECT", "R_WATCH", wc -> {
					wc.addEqual("R_TYPE", WatchType.TASK);
					wc.addEqual("R_CREATOR", user.getUserid());
				});
			}
			if (category != null) {
				condition.addInRelatedIds("R_CATEGORY_MAP", "R_TARGET_ID", "R_CATEGORY_ID", collectCategoryIds(category));
			}
		}
		return ModelQueries.paginate(Task.class, condition, OrderBy.desc("R_CREATE_TIME"), page);
	}

	/**
	 * Builds the id list for category matching with the category's own id first, then each
	 * descendant; e.g. a category with two descendants yields an array of three ids.
	 */
	private static String[] collectCategoryIds(Category category) {
		List<Category> descendants = category.getDescendants();
		String[] categoryIds = new String[descendants.size() + 1];
		int current = 0;
		categoryIds[current++] = category.getId();
		for (Category descendant : descendants) {
			categoryIds[current++] = descendant.getId();
		}
		return categoryIds;
	}

	/**
	 * Queries by this channel's id only while the field is NONE. No match caches null, so later
	 * calls return null without querying; one match is cached; more than one throws
	 * IllegalStateException and leaves the field at NONE, so the next call queries again.
	 */
	public Publishing getPublishing() {
		if (publishing == Publishing.NONE) {
			List<Publishing> result = PublishingLookup.findByWebPageId(getId());
			if (result.isEmpty()) {
				publishing = null;
			} else if (result.size() > 1) {
				throw new IllegalStateException("forum(" + getId() + ")_has_more_than_one_publishing");
			} else {
				publishing = result.get(0);
			}
		}
		return publishing;
	}

	/**
	 * Users holding an OWNER or COLLABORATOR access entry whose subject is this channel, copied
	 * into a CopyOnWriteArrayList.
	 */
	public List<User> getParticipants() {
		List<User> list = ModelQueries.findAll(User.class, c -> {
			c.addInSubquery("R_ID", "R_ACCESSOR", "R_ACCESS_CONTROL", ac -> {
				ac.addEqual("R_SUBJECT", getId());
				ac.addInValues("R_TYPE", AccessControlType.OWNER, AccessControlType.COLLABORATOR);
			});
		});
		return new CopyOnWriteArrayList<>(list);
	}

	public final boolean isOwnerOrCollaborator(User user) {
		return AccessControlHelper.hasAccess(this, user, AccessControlType.OWNER, AccessControlType.COLLABORATOR);
	}

	public final boolean isOwner(User user) {
		return AccessControlHelper.hasAccess(this, user, AccessControlType.OWNER);
	}

	public boolean isInternal() {
		return !getType().isSupportPublishing();
	}

	public boolean isExternal() {
		return getType().isSupportPublishing();
	}

	/**
	 * A channel with a publishing record is open to anyone, including a null user; otherwise only
	 * owners and collaborators pass. getPublishing may throw here when several records exist.
	 */
	public final boolean isAccessibleBy(User user) {
		Publishing publishing = getPublishing();
		if (publishing != null) {
			return true;
		}

		if (user != null && isOwnerOrCollaborator(user)) {
			return true;
		}

		return false;
	}

	/**
	 * Checks for a direct CategoryMap row only; a mapping to a descendant of the given category
	 * does not count.
	 */
	public final boolean hasCategory(Category category) {
		int count = ModelQueries.count(CategoryMap.class, c -> {
			c.addEqual("R_CATEGORY_ID", category.getId());
			c.addEqual("R_TARGET_ID", getId());
		});
		return count > 0 ? true : false;
	}

	/**
	 * Every mode writes id and name. WEB adds the translated type name, locale display name and
	 * timestamps; FORM adds raw type and locale values, description and the footer page attribute;
	 * VIEW adds the owner flag for the request's user, the access summary and the publishing view;
	 * any other mode adds only the type.
	 */
	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject json = new JsonObject();
		json.putString("id", getId());
		json.putString("name", name);
		if (mode == JsonMode.WEB) {
			json.putString("type", type.getName());
			json.putString("locale", AppUtils.getLocaleDisplayName(locale));
			json.putLong("createTime", getCreateTimeInMillis());
			json.putLong("updateTime", getUpdateTimeInMillis());
		} else if (mode == JsonMode.FORM) {
			json.putEnum("type", type);
			json.putLocale("locale", locale);
			json.putString("description", description);
			json.putString("footerPage", getStringAttribute("R_FOOTER_PAGE_ID"));
		} else if (mode == JsonMode.VIEW) {
			json.putBoolean("isOwner", isOwner(RequestContext.getUser()));
			json.putBoolean("internal", isInternal());
			json.putString("locale", AppUtils.getLocaleDisplayName(locale));
			json.putString("description", description);
			json.putValue("ac", AccessControlHelper.accessSummary(this));
			Publishing publishing = getPublishing();
			if (publishing != null) {
				json.putValue("publishing", publishing.toJson(JsonMode.VIEW));
			}
		} else {
			json.putEnum("type", type);
		}
		return json;
	}

	@Override
	public String toString() {
		// Formats as id/name, e.g. id c1 and name Support give c1/Support.
		return String.format("%s/%s", getId(), getName());
	}

}
