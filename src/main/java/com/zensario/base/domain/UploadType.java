package com.zensario.base.domain;

public enum UploadType {
	/**
	 * The names may be stored with upload records, so renaming or removing one can break existing
	 * data.
	 */
	BOOK, CUSTOMER, COMMENT, DRIVE,
	// upload file
	FILE,
	TASK, STYLE,
	VISUAL,
	WEB_PAGE,
	CLIP_POSTER,
	INLINE_IMAGE,
	// temporary files
	TEMP
}
