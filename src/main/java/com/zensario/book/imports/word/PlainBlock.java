/*
 * Named block with no source element, hence no bookmark or content.
 */
package com.zensario.book.imports.word;

final class PlainBlock extends WordBlock {
	PlainBlock(String name) {
		super(name, null);
	}
}
