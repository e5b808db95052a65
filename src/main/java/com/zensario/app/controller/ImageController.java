/*
 * Streams uploaded images and thumbnails over HTTP with year-long cache headers, substituting
 * bundled placeholder images when the key names no upload or one that isn't an image. get allows
 * anonymous access, and remove deletes both the stored file and its record.
 */
package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Upload;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.WebUtils;
import com.zensario.model.ModelQueries;
import com.zensario.util.FileOps;

import java.io.File;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import lombok.SneakyThrows;

public class ImageController extends BaseController {

	private static final Logger logger = Logger.getLogger(ImageController.class.getName());

	@AccessControl2(allowAnonymous = true)
	public void get(String key) {
		serveImage(key, false);
	}

	public void thumbnail(String key) {
		serveImage(key, true);
	}

	private void serveImage(String key, boolean thumbnail) {
		// Any If-Modified-Since header gets a 304 with no body; the date it carries is never
		// compared.
		if (StringUtils.isNotBlank(request.getHeader("if-modified-since"))) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		} else {
			setCacheHeaders();
			try {
				// The literal key UNSUPPORTED_IMAGE asks for that placeholder directly; an unknown
				// id yields the unavailable image and a non-image upload the unsupported one.
				if ("UNSUPPORTED_IMAGE".equals(key)) {
					writeUnsupportedImage();
				} else {
					Upload u = ModelQueries.findById(Upload.class, key);
					if (u != null) {
						if (u.isImage()) {
							writeUpload(thumbnail, u);
						} else {
							writeUnsupportedImage();
						}
					} else {
						writeUnavailableImage();
					}
				}
			} catch (RuntimeException t) {
				// A failure whose root cause is a SocketException is logged at fine level and ends
				// the request quietly; any other runtime failure is rethrown.
				Throwable root = ExceptionUtils.getRootCause(t);
				if (root instanceof SocketException) {
					logger.fine(root + " " + key);
					return;
				}
				throw t;
			}
		}
	}

	private void setCacheHeaders() {
		DateFormat df = WebUtils.getHttpDateFormat();
		Calendar cal = Calendar.getInstance();
		// Last-Modified is the current time and Expires is one year later, in line with the
		// max-age.
		response.setHeader("Last-Modified", df.format(cal.getTime()));
		cal.add(Calendar.YEAR, 1);
		response.setHeader("Cache-Control", "public, max-age=31536000"); // 86400 * 365
		response.setHeader("Expires", df.format(cal.getTime()));
	}

	@SneakyThrows
	protected final void writeUpload(boolean thumbnail, Upload upload) {
		String type = upload.getContentType();
		response.setContentType(type);
		// A thumbnail is written only when requested and the upload can make one; otherwise the
		// full content goes out under the same content type.
		if (thumbnail && upload.canMakeThumbnail()) {
			upload.writeThumbnailTo(response.getOutputStream());
		} else {
			upload.writeTo(response.getOutputStream());
		}
	}

	protected final void writeUnsupportedImage() {
		sendImage(new File(System.getProperty("3rabbitz.home") + "/web/resource/image/unsupported_image.png"));
	}

	protected final void writeUnavailableImage() {
		sendImage(new File(System.getProperty("3rabbitz.home") + "/web/resource/image/unavailable_image.png"));
	}

	@Transactional
	public void remove(Upload upload) {
		// The file is removed before the record, within the same transaction.
		FileOps.deleteFile(upload.getFile());
		upload.delete();
	}

}
