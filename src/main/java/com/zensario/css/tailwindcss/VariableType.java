/*
 * Selects which placeholder the resolver replaces in a mapped property template.
 */
package com.zensario.css.tailwindcss;

enum VariableType {
	NUMBER, PERCENTAGE, FRACTION, SIZE, VALUE, COLOR, ANGLE, LENGTH_CUSTOM_PROPERTY, COLOR_CUSTOM_PROPERTY,
	IMAGE_CUSTOM_PROPERTY, FAMILY_NAME_CUSTOM_PROPERTY, CUSTOM_PROPERTY
}
