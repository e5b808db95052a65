/*
 * Checks reCAPTCHA v2 responses against the verification service, using site and secret keys read
 * from system properties when the object is built.
 */
package com.zensario.base.tool.login;

import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

public final class Recaptcha {

	private final String siteKey = System.getProperty("3rabbitz.recaptcha_v2_site_key");
	private final String secretKey = System.getProperty("3rabbitz.recaptcha_v2_secret_key");

	public final boolean isEnabled() {
		// Both keys must be non-blank for the check to be enabled.
		return (StringUtils.isNotBlank(siteKey) && StringUtils.isNotBlank(secretKey));
	}

	public final String getSiteKey() {
		return siteKey;
	}

	public final boolean verify(String response) {

		// A blank response fails at once, with no network request.
		if (StringUtils.isBlank(response)) {
			return false;
		}

		HttpRequest http = new HttpRequest("https://www.google.com/recaptcha/api/siteverify");
		http.addFormParam("secret", secretKey);
		http.addFormParam("response", response);

		JsonObject json = http.toJson();
		// A missing reply, or a false or absent success flag, counts as failure.
		return ((json != null && json.isTrue("success")) ? true : false);

	}

}
