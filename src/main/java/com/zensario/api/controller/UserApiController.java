/*
 * Admin-only API actions that read request parameters, query or update User and Login records, and
 * send a JsonObject through writeJson. The exception is updateUser, which saves and writes no
 * body. The time-window queries turn a for_minutes parameter into a cutoff relative to now, and
 * the role filters rely on updateUser keeping WRITER and READER exclusive of each other.
 */
package com.zensario.api.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserSessionListener;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.login.Login;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * 사용자 관련 API 기능을 제공합니다.
 */
public class UserApiController extends BaseController {
	/**
	 * Api {@code update_user} 기능을 제공합니다.
	 */
	@AccessControl2(roles = Role.ADMIN)
	public void updateUser() {
		User user;
		// An unknown userid ends the call silently, with nothing changed.
		if ((user = Users.findByUserid(stringParameter("userid"))) == null) {
			return;
		}

		// The role parameter is required and is upper-cased before lookup, so "writer" selects
		// Role.WRITER; a missing or unknown name makes valueOf throw.
		Role role = Role.valueOf(StringUtils.upperCase(stringParameter("role")));
		// WRITER and READER replace each other, so promoting a reader first drops READER; any
		// other role is simply added.
		if (Role.WRITER == role && user.isReader()) {
			user.removeRoles(Role.READER);
		} else if (Role.READER == role && user.isWriter()) {
			user.removeRoles(Role.WRITER);
		}
		user.addRoles(role);

		String name;
		// Empty name, email, locale or time_zone parameters leave the stored value unchanged.
		if (StringUtils.isNotEmpty(name = stringParameter("name"))) {
			user.setName(name);
		}

		String email;
		if (StringUtils.isNotEmpty(email = stringParameter("email"))) {
			user.setEmail(email);
		}

		String locale = stringParameter("locale");
		if (StringUtils.isNotEmpty(locale)) {
			// The text is lower-cased into a language-only Locale, so "KO" becomes "ko".
			user.setLocale(new Locale(StringUtils.lowerCase(locale)));
		}

		String timeZone;
		if (StringUtils.isNotEmpty(timeZone = stringParameter("time_zone"))) {
			user.setTimeZone(TimeZone.getTimeZone(timeZone));
		}

		user.save();
	}

	/**
	 * Api {@code get_users_with_last_login_time} 기능을 제공합니다.
	 * @reqparam for_minutes 쿼리 분
	 * @reqparam counts 반환 목록 수량
	 */
	@AccessControl2(roles = Role.ADMIN)
	public void getUsersWithLastLoginTime() {
		// The cutoff is in epoch milliseconds: for_minutes=30 gives now minus 1,800,000. The
		// parameter is required, since parsing null throws NumberFormatException.
		long forMinutes = System.currentTimeMillis() - Long.parseLong(stringParameter("for_minutes")) * 60 * 1000;
		Condition condition = new Condition();
		{
			// Keeps users whose last login is before the cutoff, meaning they have not logged in
			// within the window, oldest first.
			condition.addLess("R_LAST_LOGIN_TIME", new Timestamp(forMinutes));
		}
		OrderBy order = OrderBy.asc("R_LAST_LOGIN_TIME");
		List<User> users = ModelQueries.findAll(User.class, condition, order);

		String roleText = stringParameter("role");
		if (Strings.CI.equals("WRITER", roleText)) {
			for (int i = 0; i < users.size(); i++) {
				User user;
				if (!(user = users.get(i)).isWriter()) {
					// Decrementing i after removal re-checks the element that shifted into index
					// i, so consecutive non-writers are all removed.
					users.remove(i--);
				}
			}
		} else if (Strings.CI.equals("READER", roleText)) {
			// The READER filter keeps every non-writer, not only users holding READER.
			for (int i = 0; i < users.size(); i++) {
				User user;
				if ((user = users.get(i)).isWriter()) {
					users.remove(i--);
				}
			}
		}

		String counts;
		if (StringUtils.isNotEmpty(counts = stringParameter("counts"))) {
			// Trimming happens after role filtering, so counts=5 with 3 users keeps 3; a negative
			// counts makes subList throw.
			users = users.subList(0, Math.min(users.size(), Integer.parseInt(counts)));
		}

		JsonObject json = new JsonObject();
		JsonArray array = new JsonArray();
		{
			json.putValue("users", array);
		}
		for (User it : users) {
			JsonObject object = new JsonObject();
			{
				object.putString("userid", it.getUserid());
				object.putLong("last_login_time", it.getLastLoginTimeInMillis());

				// Anything that is not a writer is labelled READER.
				String role = "READER";
				if (it.isWriter()) {
					role = "WRITER";
				}
				object.putString("role", role);
			}
			array.addValue(object);
		}

		writeJson(json);
	}

	/**
	 * Api {@code get_active_users} 기능을 제공합니다.
	 */
	@AccessControl2(roles = Role.ADMIN)
	public void getActiveUsers() {
		JsonObject json = new JsonObject();
		JsonArray array = new JsonArray();
		{
			json.putValue("active_users", array);
		}
		// One userid string for each user that UserSessionListener tracks as having a session.
		for (User it : UserSessionListener.getSessionUsers()) {
			array.addString(it.getUserid());
		}

		writeJson(json);
	}

	/**
	 * Api {@code get_logon_count_of_writer} 기능을 제공합니다.
	 */
	@AccessControl2(roles = Role.ADMIN)
	public void getLogonCountOfWriter() {
		long forMinutes = System.currentTimeMillis() - Long.parseLong(stringParameter("for_minutes")) * 60 * 1000;
		Condition condition = new Condition();
		{
			// Here the window runs the other way: writers whose last login is after the cutoff are
			// counted.
			condition.addGreater("LAST_LOGIN_TIME", new Timestamp(forMinutes));
		}
		List<User> users = ModelQueries.findAll(User.class, condition);

		int logonCount = 0;
		for (User it : users) {
			if (it.isWriter()) {
				logonCount++;
			}
		}

		JsonObject json = new JsonObject();
		{
			json.putInt("logon_count", logonCount);
		}

		writeJson(json);
	}

	/**
	 * Api {@code get_login_list} 기능을 제공합니다.
	 * @reqparam start_time 쿼리 조건 범위 시작 시간
	 * @reqparam end_time 쿼리 조건 범위 종료 시간
	 * @reqparam order_by 데이터 정렬 기준
	 */
	@AccessControl2(roles = Role.ADMIN)
	public void getLoginList() {
		Condition condition = new Condition();
		{
			Timestamp startTime, endTime;
			try {
				// A missing or non-numeric start_time defaults to the start of today, and end_time
				// to the start of tomorrow, so with no parameters the current day is listed, both
				// bounds inclusive.
				startTime = new Timestamp(Long.parseLong(stringParameter("start_time")));
			} catch (NumberFormatException ignore) {
				startTime = AppUtils.getTodayStart();
			}

			try {
				endTime = new Timestamp(Long.parseLong(stringParameter("end_time")));
			} catch (NumberFormatException ignore) {
				endTime = AppUtils.getTomorrowStart();
			}

			condition.addGreaterOrEqual("CREATE_TIME", startTime);
			condition.addLessOrEqual("CREATE_TIME", endTime);
		}

		OrderBy order;
		{
			String orderBy = stringParameter("order_by");

			// Only "asc", in any case, sorts ascending; anything else, including no parameter,
			// sorts newest first.
			if (Strings.CS.equals("ASC", StringUtils.upperCase(orderBy))) {
				order = OrderBy.asc("R_CREATE_TIME");
			} else {
				order = OrderBy.desc("R_CREATE_TIME");
			}
		}

		List<Login> logins = ModelQueries.findAll(Login.class, condition, order);

		JsonObject json = new JsonObject();
		{
			JsonArray array = new JsonArray();
			json.putValue("login_list", array);

			for (Login it : logins) {
				JsonObject object = new JsonObject();
				array.addValue(object);
				{
					object.putString("userid", it.getUserid());
					object.putLong("login_time", it.getCreateTimeInMillis());
					// The role comes from the login record, not from the user's current roles.
					object.putString("role", it.getRole());
				}
			}
		}

		writeJson(json);
	}
}
