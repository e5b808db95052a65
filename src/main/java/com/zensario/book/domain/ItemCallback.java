/*
 * Receives one list line with its indent level, numbering and start flags.
 */
package com.zensario.book.domain;

public interface ItemCallback {

	void accept(String line, int indent, boolean numbered, boolean start);

}
