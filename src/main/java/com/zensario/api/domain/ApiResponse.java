/*
 * Collects the result of one API call: a JSON object with data values, an optional file to send
 * and an optional custom servlet response writer. Errors accumulate in an "errors" array whose
 * presence alone marks the call as failed, and build stamps the status.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

import java.io.File;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletResponse;

public final class ApiResponse {

	private final JsonObject result = new JsonObject();
	private FileEntry file;
	private Consumer<HttpServletResponse> responseHandler;

	/**
	 * Returns the live object rather than a copy, so values added after build appear in it without
	 * the status being recomputed.
	 */
	public final JsonObject build() {
		if (hasErrors()) {
			setStatus("fail");
		} else {
			setStatus("success");
		}
		return result;
	}

	public final void addError(ErrorType type) {
		addErrorMessage(type, null);
	}

	public final void addErrorMessage(ErrorType type, String message) {
		JsonArray errors = result.getArray("errors");
		// The array is created on the first error, and its presence is what makes hasErrors true.
		if (errors == null) {
			errors = new JsonArray();
			result.putValue("errors", errors);
		}
		errors.addObject(json -> {
			json.putEnum("type", type);
			if (message != null) {
				json.putString("message", message);
			}
		});
	}

	public final boolean hasErrors() {
		return result.hasKey("errors");
	}

	public final void putValue(String name, JsonValue value) {
		result.putValue(name, value);
	}

	public final void putNumber(String name, long value) {
		result.putLong(name, value);
	}

	public final FileEntry getFile() {
		return file;
	}

	public final void setFile(File file, String fileName, boolean deleteAfter) {
		// A second call replaces the earlier file entry.
		this.file = new FileEntry(file, fileName, deleteAfter);
	}

	private void setStatus(String status) {
		result.putString("status", status);
	}

	public final boolean hasFile() {
		return file != null;
	}

	public final Consumer<HttpServletResponse> getResponseHandler() {
		return responseHandler;
	}

	public final void setResponseHandler(Consumer<HttpServletResponse> responseHandler) {
		this.responseHandler = responseHandler;
	}

	public final boolean hasResponseHandler() {
		return responseHandler != null;
	}

}
