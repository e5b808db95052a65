/*
 * Serves fixed paths outside "/r/". A registered handler returns its text content for its own
 * path, and any other known path is served as the favicon or the logo, taken from an upload or a
 * default file. The handler map is static and shared by all instances.
 */
package com.zensario.base.controller;

import com.zensario.ErrorType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Upload;
import com.zensario.base.web.LogoHelper;
import com.zensario.model.ModelQueries;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;

public class KnownStaticRequestController extends BaseController {

	/**
	 * Keyed by each handler's path. Adding a handler for a path that is already registered
	 * replaces the earlier one.
	 */
	private static final Map<String, KnownStaticRequestHandler> handlers = new HashMap<>();

	public static void addHandler(KnownStaticRequestHandler handler) {
		handlers.put(handler.getPath(), handler);
	}

	/**
	 * Paths outside "/r/" answered here: the registered handlers, the favicon and the logo.
	 */
	static boolean isKnownPath(String path) {
		return handlers.containsKey(path) || path.equals("/favicon.svg") || path.equals(LogoHelper.LOGO_PATH);
	}

	@AccessControl2(allowAnonymous = true)
	public void load() {
		String path = request.getServletPath();
		if (handlers.containsKey(path)) {
			// Only paths ending in .txt get text/plain; other handler paths keep the default
			// content type.
			if (path.endsWith(".txt")) response.setContentType("text/plain");
			print(handlers.get(path).getContent());
		} else {

			File file = null;

			{
				LogoHelper x = new LogoHelper();
				// Any path that is not a handler path and not the favicon is served as the logo.
				if (path.equals("/favicon.svg")) {
					// Custom Favicon
					// ========================
					String faviconId = Preference.FAVICON.getString();
					// A blank preference serves the bundled default file. Otherwise the preference
					// holds an image URL whose "/r/image/get/" prefix is removed to get the upload
					// id; for example, "/r/image/get/abc" becomes "abc".
					if (StringUtils.isBlank(faviconId)) {
						file = new File(System.getProperty("3rabbitz.home") + "/web/resource/favicon.svg");
					} else {
						Upload upload = ModelQueries.findById(Upload.class, faviconId.replace("/r/image/get/", ""));
						if (upload != null) file = upload.getFile();
					}
				} else {
					// Custom Logo
					// ========================
					String logoId = Preference.LOGO.getString();
					if (StringUtils.isBlank(logoId)) {
						file = new File(System.getProperty("3rabbitz.home") + "/web/resource/image/logo/logo.svg");
					} else {
						Upload upload = ModelQueries.findById(Upload.class, logoId.replace("/r/image/get/", ""));
						if (upload != null) file = upload.getFile();
					}
				}

			}
			// Gives a 404 when the stored upload id matches no upload.
			if (file == null) throw ErrorType.ERROR_404.newException();

			ServletContext context = request.getServletContext();
			// The MIME type is guessed from the request path, not from the stored file, and
			// defaults to application/octet-stream.
			String mimeType = context.getMimeType(path);
			if (mimeType == null) mimeType = "application/octet-stream";

			response.setContentType(mimeType);
			response.setContentLengthLong(file.length());
			response.setHeader("Content-Disposition", "inline; filename=\"" + path + "\"");
			streamFile(file);
		}
	}

}
