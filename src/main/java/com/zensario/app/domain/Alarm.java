/*
 * Stores one scheduled alarm: an event type, a subject id, a title, a time, a state and an
 * optional repeat rule. setDateTime takes a date string and an hour from JSON and sets both time
 * and state, marking the alarm ELAPSED if that moment has already passed. advanceRepeat moves a
 * repeating alarm to its next time. getUrl maps the type to a client route for the subject. Only
 * the creator passes isAllowed, and toJson needs time to be set.
 */
package com.zensario.app.domain;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.AlarmRepeatRule;
import com.zensario.base.tool.event.AlarmState;
import com.zensario.base.tool.event.EventType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.UserPredicate;
import com.zensario.util.MfDate;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Alarm extends Model implements UserPredicate {
	
	private static final long serialVersionUID = -4811612529861768516L;

	private String subject;
	
	private String title;
	
	private EventType type;
	
	private AlarmState state;
	
	private Timestamp time;
	
	/**
	 * Defaults to NONE; advanceRepeat also treats null as not repeating.
	 */
	private AlarmRepeatRule repeatRule = AlarmRepeatRule.NONE;
	
	public String getSubject() {
		return subject;
	}

	public String getTitle() {
		return title;
	}
	
	public EventType getType() {
		return type;
	}

	public AlarmState getState() {
		return state;
	}

	public final void setState(AlarmState state) {
		this.state = state;
	}

	public Timestamp getTime() {
		return time;
	}
	
	private void scheduleAt(String date, int hour) {
		MfDate mfDate = new MfDate(date);
		GregorianCalendar scheduledDate = mfDate.toGregorianCalendar();
		
		// The hour is applied to the calendar built from the date.
		scheduledDate.set(Calendar.HOUR, hour);
		time = new Timestamp(scheduledDate.getTimeInMillis());
		// Compared with the clock at scheduling time: a moment already past is stored as ELAPSED
		// rather than SCHEDULED.
		if (System.currentTimeMillis() > scheduledDate.getTimeInMillis()) {
			state = AlarmState.ELAPSED;
		}
		else {
			state = AlarmState.SCHEDULED;
		}
	}

	/**
	 * Returns false and changes nothing when there is no rule or the rule gives no next time;
	 * otherwise it moves the time forward and re-arms the alarm as SCHEDULED.
	 */
	public final boolean advanceRepeat() {
		if (repeatRule == null) {
			return false;
		}
		Timestamp nextTime = repeatRule.getNextTime(time);
		if (nextTime == null) {
			return false;
		}
		this.time = nextTime;
		this.state = AlarmState.SCHEDULED;
		return true;
	}
	
	public final void setDateTime(JsonObject json) {
		String date = json.getString("date");
		int hour = json.getInt("hour");
		scheduleAt(date, hour);
	}

	@Override
	public final boolean isAllowed(User user) {
		// Matches the stored creator against the user's login id.
		return getCreator().equals(user.getUserid());
	}

	public String getDate() {
		return MfDate.formatEpochMillis(time.getTime());
	}
	
	public int getHour() {
		LocalDateTime localDateTime = time.toLocalDateTime();
		return localDateTime.getHour();
	}
	
	/**
	 * Types not listed here return a null URL; chapter alarms use a plain editor path, the others
	 * a hash route.
	 */
	public String getUrl() {
		String url = null;
		if (type == EventType.ACCOUNT_ALARM) {
			url = "/!#/r/home_account/view/" + subject;
		}
		else if (type == EventType.BOOK_ALARM) {
			url = "/!#/r/book/view/" + subject;
		}
		else if (type == EventType.CHAPTER_ALARM) {
			url = "/r/editor/edit/" + subject;
		}
		else if (type == EventType.CUSTOMER_ALARM) {
			url = "/!#/r/home_customer/view/" + subject;
		}
		else if (type == EventType.MY_ALARM) {
			url = "/!#/r/my_profile/load/" + subject;
		}
		else if (type == EventType.TASK_ALARM) {
			url = "/!#/r/task/view/" + subject;
		}
		
		return url;
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject json = new JsonObject();
		json.putString("id", getId());
		json.putString("subject", subject);
		json.putString("title", title);
		json.putEnum("type", type);
		json.putEnum("state", state); 
		json.putEnum("repeatRule", repeatRule);
		json.putString("date", getDate());
		json.putInt("hour", getHour());
		json.putLong("time", time.getTime());
		return json;
	}

}
