/*
 * Wraps the servlet request together with the parsed JSON body, which is null when the request had
 * none.
 */
package com.zensario.api.domain;

import com.zensario.json.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class RequestParams {

	private final HttpServletRequest request;
	private final JsonObject json;

	public RequestParams(HttpServletRequest request, JsonObject json) {
		this.request = request;
		this.json = json;
	}

	public final String getParameter(String key) {
		return request.getParameter(key);
	}

	public final String[] getParameterValues(String key) {
		return request.getParameterValues(key);
	}

	public final JsonObject getJson() {
		return json;
	}

	public final boolean hasParameter(String name) {
		// Looks only at the JSON body, so without one this returns false even if the query string
		// has the name.
		if (json != null && json.hasKey(name)) {
			return true;
		}
		return false;
	}

}
