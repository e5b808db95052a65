/*
 * Chooses whether a node's display name includes its numbering prefix.
 */
package com.zensario.book.domain.navigation;

public enum NameFormatType
{
	PLAIN,
	IGNORE_NUMBERING
}
