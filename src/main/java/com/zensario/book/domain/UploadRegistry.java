/*
 * Map of uploads by id for the whole process, shared across threads through a ConcurrentHashMap. A
 * null id or upload makes put throw NullPointerException.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.Upload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UploadRegistry {
	private static final Map<String, Upload> uploads = new ConcurrentHashMap<>();

	public static Upload getUpload(String id) {
		return uploads.get(id);
	}

	public static void putUpload(String id, Upload upload) {
		uploads.put(id, upload);
	}

	public static boolean hasUpload(String id) {
		return uploads.containsKey(id);
	}

}
