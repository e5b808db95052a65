/*
 * Holds one indexed chunk: its element id, its text and its embedding array, stored as passed in.
 */
package com.zensario.ai.chatbot;

final class VectorEntry {
	final String elementId;
	final String content;
	final float[] embedding;

	VectorEntry(String elementId, String content, float[] embedding) {
		this.elementId = elementId;
		this.content = content;
		this.embedding = embedding;
	}
}
