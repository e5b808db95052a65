/*
 * Produces message and error pages through SinglePage, using the client's "ErrorPageLoader".
 * renderPage wraps a given message with the page's type and progress flag. renderError builds the
 * message from the request's status code and path. It prefers a configured custom error page and
 * returns a script instead of a page for Ajax calls.
 */
package com.zensario.html.page;

import com.zensario.ErrorType;
import com.zensario.MessageType;
import com.zensario.ModuleType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.ExportType;
import com.zensario.book.page.WebPage;
import com.zensario.html.Web;
import com.zensario.html.component.RequestInfo;
import com.zensario.html.component.UIScript;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonObject;
import com.zensario.wp.view.WebPageView;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public final class MessagePage extends SinglePage {

	private final MessageType messageType;
	private boolean showProgress;

	/**
	 * Defaults to the INFO type with no progress indicator.
	 */
	public MessagePage() {
		this(MessageType.INFO);
	}

	public MessagePage(MessageType messageType) {
		this.messageType = messageType;
	}

	public MessagePage(MessageType messageType, boolean showProgress) {
		this.messageType = messageType;
		this.showProgress = showProgress;
	}

	public final Page renderPage(String message) {
		setHeadWebs(Web.WEB);
		setFootWebs(Web.WEB);

		JsonObject parameter = ModuleType.SINGLE.createOption();
		parameter.putString("loader", "ErrorPageLoader");
		parameter.putEnum("type", messageType);
		parameter.putBoolean("showProgress", showProgress);
		parameter.putString("message", message);

		return createPage(parameter);
	}

	public final String renderError(HttpServletRequest request) {
		RequestInfo context = new RequestInfo(request);

		WebPage errorPage = context.errorPage();
		if (errorPage != null) {
			try {
				WebPageView view = new WebPageView(errorPage, ExportType.WEB);

				return view.buildPage(null).render();
			} catch (Throwable ex) {
				// Any failure while building the custom error page yields this fixed text instead
				// of a second error.
				return "Error Happened";
			}
		}

		JsonObject options = new JsonObject();
		options.putString("loader", "ErrorPageLoader");
		options.putEnum("type", messageType);
		options.putBoolean("showProgress", showProgress);

		User user = context.getUser();
		Locale locale = context.getLocale();
		int statusCode = context.getStatusCode();
		String servletPath = context.getServletPath();

		String message;
		// Non-500 errors under the book-file download path get the restricted-file message. Others
		// use a label keyed by status, so 404 looks up "label.404".
		if (statusCode != 500 && servletPath.startsWith("/r/book_file/download/")) {
			message = I18n.translateIn(locale, "message.restricted_file");
		} else {
			message = I18n.translateIn(locale, "label." + statusCode);
		}
		options.putString("message", message);

		// Only 500 carries a stack trace. Other statuses carry the HTML-processed path, except for
		// downloads, and a 401 with no user also sets loginRequired.
		if(statusCode == 500) {
			options.putString("trace", ErrorType.getTrace(context.getException()));
		}
		else if(!servletPath.startsWith("/r/book_file/download/")){
			options.putString("path", TextMode.HTML.get(servletPath));

			if(statusCode == 401 && user == null) {
				options.putBoolean("loginRequired", true);
			}
		}

		// Ajax requests receive a script that calls window.loadError with the options, rather than
		// a full page.
		if (WebUtils.isAjax(request)) {
			return new UIScript("window.loadError(%s)", options.render()).render();
		}

		setHeadWebs(Web.WEB);
		setFootWebs(Web.WEB);

		Page page = createPage(options, Users.getCurrentUser(request));
		return page.toString();
	}
}
