/*
 * Logs a multi-line dump of one servlet request at INFO level: a timestamp and the full URL, then
 * sections chosen by the DEBUG_HTTP_REQUEST_LIST preference. A section appears when that string
 * contains its keyword (path, parameter, cookie, attribute, session or header) as a case-sensitive
 * substring, so "path,header" prints just those two.
 */
package com.zensario.base.tool.monitor;

import com.zensario.base.domain.Preference;

import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.Strings;

public class RequestDebugger {
	private static final Logger logger = Logger.getLogger(RequestDebugger.class.getName());

	public static void dump(HttpServletRequest request) {
		String queryString;
		String requestURL = request.getRequestURL().toString();

		// getRequestURL leaves out the query string, so it is appended here when the request has
		// one.
		if ((queryString = request.getQueryString()) != null) {
			requestURL += "?" + queryString;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("\n").append(new Date()).append(" ").append(requestURL).append("\n");

		String requestList = Preference.DEBUG_HTTP_REQUEST_LIST.getString();

		// Strings.CS matches case-sensitively and returns false for a null preference, which
		// leaves out every section.
		if (Strings.CS.contains(requestList, "path")) {
			sb.append("\t").append("path:").append("\n");
			sb.append("\t\t").append(request.getServletPath()).append("\n");
		}

		if (Strings.CS.contains(requestList, "parameter")) {
			sb.append("\tParameters:").append("\n");

			for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements(); ) {
				String key = e.nextElement();

				// A parameter sent several times prints one key=value line per value.
				for (String value : request.getParameterValues(key)) {
					sb.append("\t\t").append(key).append("=").append(value).append("\n");
				}
			}
		}

		if (Strings.CS.contains(requestList, "cookie")) {
			sb.append("\tCookies:").append("\n");

			Cookie[] cookies = request.getCookies();
			// getCookies returns null when the request carries none, which the loop condition
			// checks before indexing.
			for (int i = 0; cookies != null && i < cookies.length; i++) {
				sb.append("\t\t").append(cookies[i].getName()).append("=").append(cookies[i].getValue()).append("\n");
			}
		}

		if (Strings.CS.contains(requestList, "attribute")) {
			sb.append("\tAttributes:").append("\n");

			for (Enumeration<String> enumeration = request.getAttributeNames(); enumeration.hasMoreElements(); ) {
				String attribute = enumeration.nextElement();
				sb.append("\t\t").append(attribute).append("=").append(request.getAttribute(attribute)).append("\n");
			}
		}

		if (Strings.CS.contains(requestList, "session")) {
			// getSession() creates a session when none exists, so this section can start sessions,
			// which MonitorSessionListener then counts.
			HttpSession session = request.getSession();
			sb.append("\tSessions:").append("\n");

			Enumeration<String> sessionAttributes = session.getAttributeNames();

			while (sessionAttributes.hasMoreElements()) {
				String sessionAttribute = sessionAttributes.nextElement();
				sb.append("\t\t").append(sessionAttribute).append("=").append(session.getAttribute(sessionAttribute)).append("\n");
			}
		}

		if (Strings.CS.contains(requestList, "header")) {
			sb.append("\tRequest Headers:").append("\n");

			for (Enumeration<String> headers = request.getHeaderNames(); headers.hasMoreElements(); ) {
				String header = headers.nextElement();
				// A repeated header prints one line per value.
				for (Enumeration<String> e = request.getHeaders(header); e.hasMoreElements(); ) {
					sb.append("\t\t").append(header).append("=").append(e.nextElement()).append("\n");
				}
			}
		}

		logger.info(sb.toString());
	}
}
