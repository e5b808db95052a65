/*
 * Holds the anchor id and reference type that a book's cross reference resolves a link to.
 */
package com.zensario.epub;

final class CrossReferenceTarget {
	final String anchor;
	final LibraryHtmlCrossReferenceManager.RefType type;

	CrossReferenceTarget(String anchor, LibraryHtmlCrossReferenceManager.RefType type) {
		this.anchor = anchor;
		this.type = type;
	}
}
