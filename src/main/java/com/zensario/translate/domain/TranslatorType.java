/*
 * Kinds of translation source: the three external clients, plus MANUAL and API, for which
 * translate calls no client.
 */
package com.zensario.translate.domain;

public enum TranslatorType {

	API,
	MANUAL,
	GOOGLE,
	PAPAGO,
	DEEP_L;
}
