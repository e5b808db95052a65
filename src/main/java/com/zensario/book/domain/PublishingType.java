/*
 * Lists the kinds of publication, with helpers for the two kinds that other code treats specially:
 * ALWAYS_PRESENT, addressed by its book id, and TIME_TAG, which carries a dated snapshot.
 */
package com.zensario.book.domain;

/**
 * 출판 유형. 
 */
public enum PublishingType {
	TIME_TAG,
	ALWAYS_PRESENT,
	PRESENT_TIME,
	WEB_PAGE,
	BLOG,
	VIDEO,
	SUPPORT,
	STATIC,
	LIBRARY,
	TEMP,
	MANDALART;
	
	public final boolean isAlwaysPresent() {
		return (this == PublishingType.ALWAYS_PRESENT) ? true : false;
	}
	public final boolean isTimeTag() { return ((this == TIME_TAG) ? true : false); }
}
