/*
 * Names eight atom categories, N through ADV, with no other members.
 */
package com.zensario.dictionary;

public enum AtomType {

	N,

	V,

	K,

	C,

	D,

	I,

	ADN,

	ADV

}
