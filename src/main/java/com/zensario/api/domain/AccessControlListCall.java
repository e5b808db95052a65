/*
 * For each repeated subject parameter, lists the accessors holding the given access-control type
 * and adds them under "subjects", keyed by subject. Each accessor is reduced to id, userId, name
 * and email.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.AccessControlType;
import com.zensario.json.JsonConverter;
import com.zensario.model.AccessControlHelper;

import org.apache.commons.lang3.StringUtils;

public class AccessControlListCall extends ApiRequestHandler {
	@Override
	public void execute() {
		String[] subjects;
		// A missing subject or a blank type records REQUIRED_PARAMETER_MISSING and stops before
		// any lookup.
		if ((subjects = getParameterValues("subject")) == null || subjects.length == 0) {
			addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "subject");
			return;
		}

		String typeText;
		if (StringUtils.isBlank(typeText = getParameter("type"))) {
			addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "type");
			return;
		}

		try {
			// type must match an AccessControlType constant exactly, case included; an unknown
			// name is reported as INVALID_PARAMETER with the given text.
			AccessControlType type = AccessControlType.valueOf(typeText);
			putValue("subjects", JsonConverter.buildObject(object -> {
				for (String subject : subjects) {
					object.putValue(subject, JsonConverter.buildArray(array -> {
						AccessControlHelper.listAccess(subject, type).forEachObject(it -> {
							array.addObject(accessor -> {
								for (String name : new String[]{"id", "userId", "name", "email"}) {
									accessor.putString(name, it.getString(name));
								}
							});
						});
					}));
				}
			}));
		} catch (IllegalArgumentException e) {
			addErrorMessage(ErrorType.INVALID_PARAMETER, typeText);
			return;
		}
	}
}
