/*
 * Constants naming the kinds of item a favorite entry can point to.
 */
package com.zensario.base.domain;

public enum FavoriteType {
	BOOK,
	CHAPTER,
	VISUAL_PAGE,
	OPENED,

	/** 작업 */
	TASK
}
