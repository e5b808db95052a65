/*
 * A marker with empty text whose only data is the enabled flag set at construction.
 */
package com.zensario.pdf.component.visibility;

import com.zensario.pdf.element.token.Marker;

public final class VisibilityElement extends Marker {
	private final boolean enabled;

	public VisibilityElement(boolean enabled) {
		super("");
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}
}
