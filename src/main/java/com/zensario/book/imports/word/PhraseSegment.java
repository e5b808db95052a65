/*
 * One typed piece of a phrase with an optional link target; append adds another segment's text
 * while keeping this type and link.
 */
package com.zensario.book.imports.word;

final class PhraseSegment {
	final WordPhrase.Type type;
	final String link;
	String text;

	PhraseSegment(WordPhrase.Type type, String text) {
		this(type, null, text);
	}

	PhraseSegment(WordPhrase.Type type, String link, String text) {
		this.type = type;
		this.link = link;
		this.text = text;
	}

	final void append(PhraseSegment part) {
		text += part.text;
	}
}
