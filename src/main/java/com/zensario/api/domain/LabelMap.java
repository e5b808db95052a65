/*
 * Model subclass with no fields or behavior of its own.
 */
package com.zensario.api.domain;

import com.zensario.model.Model;

public class LabelMap extends Model {

	private static final long serialVersionUID = 6989836200039510486L;

	public LabelMap() {
	}
}
