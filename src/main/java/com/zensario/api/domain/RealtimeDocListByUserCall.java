/*
 * Reports the documents a user has accessed recently. It works only when the MONITOR_DOC_ACCESS
 * preference is on, and it needs a non-blank userId that resolves to an existing user.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.book.domain.DocumentAccessMonitor;

import org.apache.commons.lang3.StringUtils;

public class RealtimeDocListByUserCall extends ApiRequestHandler {

	@Override
	public void execute() {
		// The preference is checked before any parameter, so with monitoring off, a missing userId
		// is not reported.
		if (Preference.MONITOR_DOC_ACCESS.isFalse()) {
			addError(ErrorType.MONITOR_DOC_ACCESS_NOT_CONFIGURED);
		} else {
			String userId;
			if (StringUtils.isBlank(userId = getParameter("userId"))) {
				addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "userId");
			} else {
				User user = Users.findByUserid(userId);
				if (user == null) {
					addError(ErrorType.USER_NOT_EXIST);
				} else {
					// The monitor is queried with the user's internal id, not the userId text from
					// the request.
					putValue("documents", DocumentAccessMonitor.INSTANCE.getRecentAccess(user.getId()));
				}
			}
		}
	}

}
