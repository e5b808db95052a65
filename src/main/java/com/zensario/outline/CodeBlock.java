/*
 * Holds the language and body of a fenced code block, as extractFence builds it for highlighting.
 */
package com.zensario.outline;

import com.zensario.base.tool.code.Language;

/**
 * Code block metadata.
 */
final class CodeBlock {
	final Language language;
	final String code;

	CodeBlock(Language language, String code) {
		this.language = language;
		this.code = code;
	}
}
