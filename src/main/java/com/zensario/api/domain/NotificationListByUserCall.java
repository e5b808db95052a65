/*
 * Lists a user's events as notifications in API JSON form. State and time are optional filters,
 * and a filter not given is passed to EventQueries.listEvents as null or -1.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventQueries;
import com.zensario.base.tool.event.EventState;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NotificationListByUserCall extends ApiRequestHandler {

	@Override
	public void execute() {
		checkRequired("userId", true);
		if (hasErrors()) return;

		User user = Users.findByUserid(getParameter("userId"));
		if (user == null) {
			addError(ErrorType.USER_NOT_EXIST);
		} else {
			// null means the state filter was not given.
			EventState state = null;
			String stateParam = getParameter("state");
			if (StringUtils.isNotBlank(stateParam)) {
				// The state text must be an exact EventState constant name, because valueOf throws
				// IllegalArgumentException for anything else, and that exception is not caught
				// here.
				state = EventState.valueOf(stateParam);
			}
			// -1 means the time filter was not given. A given value must parse as a long, or
			// parseLong throws NumberFormatException.
			long time = -1L;
			String timeParam = getParameter("time");
			if (StringUtils.isNotBlank(timeParam)) {
				time = Long.parseLong(timeParam);
			}
			JsonArray notifications = new JsonArray();
			List<Event> events = EventQueries.listEvents(user, state, time);
			events.forEach(event -> notifications.addValue(event.toJson(JsonMode.API)));
			putValue("notifications", notifications);
		}
	}
}
