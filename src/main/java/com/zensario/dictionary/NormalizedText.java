/*
 * Holds a string with every comma removed, used for set lookups; null input throws
 * NullPointerException.
 */
package com.zensario.dictionary;

final class NormalizedText {
	
	private final String text;
	
	NormalizedText(String s) {
		this.text = s.replace(",", "");
	}
	
	@Override
	public final String toString() {
		return text;
	}

}
