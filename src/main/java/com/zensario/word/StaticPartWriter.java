package com.zensario.word;

import com.zensario.word.defaults.DefaultThemePart;

import java.io.File;
import java.io.IOException;

/** Writes the parts that come unchanged from bundled templates: the document theme. */
public final class StaticPartWriter {

	public void write(File target) throws IOException {
		// A new theme part is made on each call and written under the target.
		new DefaultThemePart().write(target);
	}
}
