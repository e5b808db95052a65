package com.zensario.book.domain.render;

import com.zensario.book.domain.ExportType;
import com.zensario.theme.Theme;
import com.zensario.word.writer.WordWriter;

/**
 * Empty render element to be used, when element not supported
 */
public class EmptyElement extends BaseElement {

	/**
	 * Returns an empty string for every theme and export type, so unsupported elements leave no
	 * output.
	 */
	@Override
	public String render(Theme theme, ExportType exportType) {
		return "";
	}

	@Override
	public void writeWordContent(WordWriter wordWriter) {
	}
}
