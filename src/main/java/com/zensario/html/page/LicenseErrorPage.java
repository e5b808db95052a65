/*
 * Turns a license ErrorType into JSON options for a view named "Error", and renders that view as
 * the page's HTML.
 */
package com.zensario.html.page;

import com.zensario.ErrorType;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.license.InvalidLicenseType;
import com.zensario.html.Html;
import com.zensario.json.JsonObject;

public class LicenseErrorPage extends Html {

	private final ErrorType errorType;

	public LicenseErrorPage(ErrorType errorType) {
		this.errorType = errorType;
	}

	public ViewResult getPageRunner() {
		JsonObject options = new JsonObject();
		options.putEnum("error", errorType);

		// Only these three types get a "description" with the matching license message. Any other
		// type sends "error" alone, and a null type leaves even that out because putEnum drops
		// null values.
		if(errorType == ErrorType.TRIAL_PERIOD_END) {
			options.putString("description", InvalidLicenseType.TRIAL_PERIOD_END.getMsg());
		}
		else if(errorType == ErrorType.EXCEED_USER_LIMIT) {
			options.putString("description", InvalidLicenseType.EXCEED_USER_LIMIT.getMsg());
		}
		else if(errorType == ErrorType.EXCEED_BOOK_LIMIT) {
			options.putString("description", InvalidLicenseType.EXCEED_BOOK_LIMIT.getMsg());
		}

		return new ViewResult("Error", options);
	}

	@Override
	public final String render() {
		return getPageRunner().render();
	}

}
