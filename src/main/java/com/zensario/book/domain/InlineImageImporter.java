/*
 * Rewrites HTML so that each img tag whose src is a data URI points at a newly created image
 * upload. It stores the URI content through ImageUpload and splices the upload id into the src.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.UploadType;
import com.zensario.base.web.upload.ImageUpload;

public final class InlineImageImporter {

	private static final int	DATA_URI_PREFIX_LENGTH	= "<img src=\"data:".length();

	public final String convertDataUris(String html) {
		return convertDataUris(html, UploadType.BOOK);
	}
	
	public final String convertDataUris(String html, UploadType uploadType) {
		if (html == null) {
			return null;
		}

		int pos = html.indexOf("<img src=\"data:");
		if (pos == -1) {
			return html;
		}

		StringBuilder sb = new StringBuilder();

		int from = 0;
		while (pos != -1) {
			sb.append(html, from, pos);
			sb.append("<img src=\"/r/image/get/");
			// Text between "data:" and the next quote is uploaded. from moves to that quote so it
			// is copied back; e.g. <img src="data:X"> becomes <img src="/r/image/get/ID">.
			int endPos = html.indexOf("\"", pos + DATA_URI_PREFIX_LENGTH);
			String dataUri = html.substring(pos + DATA_URI_PREFIX_LENGTH, endPos);
			sb.append(uploadDataUri(uploadType, dataUri));
			from = endPos;
			
			pos = html.indexOf("<img src=\"data:", from);
		}

		sb.append(html.substring(from));

		return sb.toString();
	}

	private static String uploadDataUri(UploadType uploadType, String content) {
		ImageUpload imageUpload = new ImageUpload();
		return imageUpload.createUpload(uploadType, content).getId();
	}
}
