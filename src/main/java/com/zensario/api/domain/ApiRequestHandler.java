/*
 * Base for API actions: init binds the Api, the request parameters and the response, after which
 * execute reads inputs and writes results or errors through the helpers. Parameter reads prefer
 * the parsed JSON body when there is one, and writes go straight to the shared ApiResponse.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

import java.io.File;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public abstract class ApiRequestHandler {

	protected Api api;
	private RequestParams params;
	private ApiResponse response;

	/**
	 * Must run before execute or any helper, since params and response are null until then.
	 */
	public final void init(Api api, RequestParams params, ApiResponse response) {
		this.api = api;
		this.params = params;
		this.response = response;
	}

	public abstract void execute();

	private boolean hasJsonBody() {
		return params.getJson() != null;
	}

	protected final JsonObject getJsonBody() {
		return params.getJson();
	}

	public final void putValue(String key, JsonValue value) {
		response.putValue(key, value);
	}

	public final void putNumber(String key, long value) {
		response.putNumber(key, value);
	}

	public final void sendFile(File file, String fileName) {
		sendFileWithType(file, fileName, true);
	}

	public final void sendFileWithType(File file, String fileName, boolean deleteAfter) {
		response.setFile(file, fileName, deleteAfter);
	}

	protected final void setResponseHandler(Consumer<HttpServletResponse> responseHandler) {
		response.setResponseHandler(responseHandler);
	}

	protected final boolean hasParameter(String name) {
		return params.hasParameter(name);
	}

	/**
	 * When a JSON body exists, query and form parameters are ignored entirely, and blank values
	 * come back as null.
	 */
	protected final String getParameter(String name) {
		String parameter;
		if (hasJsonBody()) {
			parameter = params.getJson().getString(name);
		} else {
			parameter = params.getParameter(name);
		}
		if (StringUtils.isBlank(parameter)) {
			return null;
		}
		return parameter;
	}

	/**
	 * Always reads request parameters, even when a JSON body is present.
	 */
	protected final String[] getParameterValues(String name) {
		return params.getParameterValues(name);
	}

	protected final boolean getBooleanParameter(String name) {
		if (!hasJsonBody()) {
			// Only the exact lowercase string "true" counts as true.
			return "true".equals(params.getParameter(name));
		}
		return params.getJson().isTrue(name);
	}

	protected final JsonArray getArrayParameter(String name) {
		// Nested arrays and objects exist only in a JSON body, so form requests get null.
		if (!hasJsonBody()) {
			return null;
		}
		return params.getJson().getArray(name);
	}

	protected final JsonObject getObjectParameter(String name) {
		if (!hasJsonBody()) {
			return null;
		}
		return params.getJson().getObject(name);
	}

	public final boolean hasErrors() {
		return response.hasErrors();
	}

	protected final void addError(ErrorType type) {
		addErrorMessage(type, null);
	}

	protected final void addErrorMessage(ErrorType type, String message) {
		response.addErrorMessage(type, message);
	}

	protected final void checkRequired(String name, boolean required) {
		// With Integer.MAX_VALUE as the limit, only the required check can fire.
		checkParameter(name, required, Integer.MAX_VALUE);
	}

	protected final void checkParameter(String name, boolean required, int maxLength) {
		String value = getParameter(name);
		if (required && StringUtils.isBlank(value)) {
			addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, name);
		}
		// getParameter has already turned a blank value into null, so one call adds at most one
		// error. For example, a "title" over 100 characters adds "title max length(100)".
		if (value != null && value.length() > maxLength) {
			addErrorMessage(ErrorType.INVALID_PARAMETER, String.format("%s max length(%d)", name, maxLength));
		}
	}

}
