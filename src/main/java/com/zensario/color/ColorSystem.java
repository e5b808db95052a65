/*
 * Names the color systems whose resource the loader reads and aliases.
 */
package com.zensario.color;

public enum ColorSystem {

	MATERIAL,
	MUTED,
	TAILWINDCSS;
}
