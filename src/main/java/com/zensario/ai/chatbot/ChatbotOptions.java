/*
 * Reads three boolean config flags from the assistant once, each defaulting to false, and exposes
 * them along with two combined checks.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;

/**
 * Per-assistant chatbot pipeline flags.
 */
public final class ChatbotOptions {
	private final boolean multiQuery;
	private final boolean hyde;
	private final boolean adaptiveRetrieval;

	public ChatbotOptions(AIAssistant assistant) {
		this(assistant.getConfigBoolean("useMultiQuery", false), assistant.getConfigBoolean("useHyde", false), assistant.getConfigBoolean("useAdaptiveRetrieval", false));
	}

	private ChatbotOptions(boolean multiQuery, boolean hyde, boolean adaptiveRetrieval) {
		this.multiQuery = multiQuery;
		this.hyde = hyde;
		this.adaptiveRetrieval = adaptiveRetrieval;
	}

	public final boolean isMultiQuery() {
		return multiQuery;
	}

	public final boolean isHyde() {
		return hyde;
	}

	public final boolean isAdaptiveRetrieval() {
		return adaptiveRetrieval;
	}

	/**
	 * hasAnyEnhancement counts adaptive retrieval but hasQueryRewrite does not. With only
	 * adaptiveRetrieval set, the first returns true and the second returns false.
	 */
	public final boolean hasAnyEnhancement() {
		return multiQuery || hyde || adaptiveRetrieval;
	}

	public final boolean hasQueryRewrite() {
		return multiQuery || hyde;
	}
}
