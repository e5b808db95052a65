/*
 * Holds one name string, set once when constructed.
 */
package com.zensario.analytics.domain;

final class ElementReference {
	private String name;

	ElementReference(String name) {
		this.name = name;
	}
}
