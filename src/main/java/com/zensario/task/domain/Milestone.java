/*
 * Milestone model ordered by an effective due date: DATE milestones use their own stored due date,
 * other types take the date MilestoneType supplies. listMilestones loads those matching the
 * collaborator access condition for the user and sorts them, and toJson exposes a label combining
 * the name with a date or type name.
 */
package com.zensario.task.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.util.MfDate;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("serial")
public class Milestone extends Model {
	
	public static List<Milestone> listMilestones(User user) {
		List<Milestone> list = ModelQueries.findAll(Milestone.class, AccessConditions.accessibleToCollaborators(user));
		// Milestones with no effective due date sort last.
		list.sort(Comparator.comparing(Milestone::getEffectiveDueDate, Comparator.nullsLast(Comparator.naturalOrder())));
		return list;
	}
	
	private String name;
	
	private String description;
	
	private MilestoneType type = MilestoneType.DATE;

	private Timestamp dueDate;

	public final void setName(String name) {
		this.name = name;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public MilestoneType getType() {
		// A null type reads as DATE, matching the field's default.
		return type == null ? MilestoneType.DATE : type;
	}

	public final void setType(MilestoneType type) {
		this.type = type;
	}

	/**
	 * A blank string clears the due date; otherwise MfDate parses it and the result is stored as a
	 * Timestamp of its epoch millis.
	 */
	public final void setDueDate(String dueDate) {
		if (StringUtils.isBlank(dueDate)) {
			this.dueDate = null;
			return;
		}
		MfDate date = new MfDate(dueDate);
		this.dueDate = new Timestamp(date.toGregorianCalendar().getTimeInMillis());
	}

	/**
	 * Passes for OWNER or COLLABORATOR entries, while isOwnedBy passes only for OWNER and feeds
	 * the VIEW isOwner flag.
	 */
	public final boolean isOwner(User user) {
		return AccessControlHelper.hasAccess(this, user, AccessControlType.OWNER, AccessControlType.COLLABORATOR);
	}

	public final boolean isOwnedBy(User user) {
		return AccessControlHelper.hasAccess(this, user, AccessControlType.OWNER);
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject json = new JsonObject();
		String id = getId();
		json.putString("id", id);
		json.putEnum("type", getType());
		json.putString("typeName", getType().getName());
		json.putString("name", name);
		json.putString("label", getLabel());
		json.putString("description", description);
		// dueDate is written only for DATE milestones and may be null there.
		if (getType() == MilestoneType.DATE) {
			json.putString("dueDate", getDueDate());
		}
		if (mode == JsonMode.VIEW) {
			json.putBoolean("isOwner", isOwnedBy(RequestContext.getUser()));
			json.putValue("ac", AccessControlHelper.accessSummary(this));
		} else if (mode == JsonMode.DROPDOWN) {
			json.putString("value", id);
		} else if (mode == JsonMode.SIMPLE) {
			json.putString("creator", Users.getDisplayName(getCreator()));
			json.putLong("createTime", getCreateTimeInMillis());
			json.putLong("updateTime", getUpdateTimeInMillis());
		}
		return json;
	}

	/**
	 * Name "Beta" gives "Beta (formatted due date)" for a dated DATE milestone, "Beta (type name)"
	 * for types other than DATE and NONE, and plain "Beta" when the label is blank.
	 */
	private String getLabel() {
		String label = null;
		if (getType() == MilestoneType.DATE) {
			if (dueDate != null) {
				label = getDueDate();
			}
		} else if (getType() != MilestoneType.NONE) {
			label = getType().getName();
		}
		return StringUtils.isBlank(label) ? name : String.format("%s (%s)", name, label);
	}

	public Timestamp getEffectiveDueDate() {
		MilestoneType due = getType();
		if (due == MilestoneType.DATE) {
			return dueDate;
		} else {
			return due.getEffectiveDueDate();
		}
	}

	/**
	 * Null-safe formatting through MfDate from the timestamp's epoch millis.
	 */
	private String getDueDate() {
		return dueDate == null ? null : MfDate.formatEpochMillis(dueDate.getTime());
	}

}
