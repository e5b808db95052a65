/*
 * Holds one user input together with its terminology-normalized form and uses both to connect it
 * to earlier prompts. mergeWith splices the normalized text into a session prompt that began with
 * the original input. resolveContinuation prepends the last stored prompt when hasContinuationCue
 * judges the input to be a follow-up, using filler words, length and shared words.
 */
package com.zensario.ai.domain;

import com.zensario.ai.chatbot.TerminologyRules;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class ContinuationMerger {
	private static final Pattern separatorPattern = Pattern.compile("[^\\p{L}\\p{N}]+");
	/**
	 * These are matched with startsWith on the lowercased input, so the match is on a prefix
	 * rather than a whole word.
	 */
	private static final String[] fillerWords = {"그럼", "그러면", "그렇다면", "그리고", "또", "추가로", "그거", "이거", "그것", "이것", "then", "also", "more", "continue", "that", "this", "it"};

	private final String original;
	private final String normalized;

	private ContinuationMerger(String input) {
		this.original = input;
		this.normalized = TerminologyRules.apply(input);
	}

	public static ContinuationMerger create(String input) {
		return new ContinuationMerger(input);
	}

	public final String getOriginal() {
		return original;
	}

	public final String getNormalized() {
		return normalized;
	}

	private boolean isUnchanged() {
		return StringUtils.isBlank(original) || StringUtils.isBlank(normalized) || original.equals(normalized);
	}

	public final String mergeWith(String sessionPrompt) {
		// When normalization changed nothing, the session prompt comes back untouched, even if it
		// is blank or null.
		if (isUnchanged()) {
			return sessionPrompt;
		}

		String result = isUnchanged() ? original : (original + "\n" + normalized);

		if ((StringUtils.isNotBlank(sessionPrompt))) {
			// Only a session prompt that starts with the original input keeps its tail. For
			// example, original "abc", normalized "xyz" and session "abc more" give "abc\nxyz
			// more".
			if ((sessionPrompt.startsWith(original))) {
				String remaining = sessionPrompt.substring(original.length());

				result += remaining;
			}
		}

		return result;
	}

	public final String resolveContinuation(JsonArray prompts) {
		if (prompts == null || prompts.isEmpty()) {
			return normalized;
		}

		// Only the last entry's "prompt" field is consulted; earlier prompts play no part.
		JsonObject lastEntry = prompts.getObjectAt(prompts.size() - 1);
		String lastPrompt = (lastEntry != null) ? lastEntry.getString("prompt") : null;

		if (StringUtils.isBlank(lastPrompt)) {
			return normalized;
		}

		final boolean looksLikeContinuation = !(StringUtils.isBlank(lastPrompt)) &&
			!(StringUtils.isBlank(normalized)) && hasContinuationCue(normalized, lastPrompt);

		return looksLikeContinuation ? (lastPrompt + " " + normalized) : normalized;
	}

	// A follow-up starts with a filler word, is a single short word, or shares enough words with the previous prompt
	private boolean hasContinuationCue(String input, String previousPrompt) {
		final String trimmed = input.trim();
		final String lowered = trimmed.toLowerCase(Locale.ROOT);

		if (!(lowered.isEmpty())) {
			for (String filler : fillerWords) {
				if ((lowered.startsWith(filler))) {
					return true;
				}
			}

			if (lowered.length() <= 12 && !lowered.contains(" ")) {
				return true;
			}
		}

		Set<String> previousTokens = toWordSet(previousPrompt);
		Set<String> inputTokens = toWordSet(input);

		if ((previousTokens.isEmpty())) {
			return false;
		} else if ((inputTokens.isEmpty())) {
			return false;
		} else {
			int common = 0;

			for (String token : inputTokens) {
				if (previousTokens.contains(token)) {
					common++;
				}
			}

			if (common >= 2) {
				return true;
			} else {
				// With fewer than two shared words, a ratio decides. Input words {price, table,
				// korea} against previous words {show, price} share one word, so 1/3 ≈ 0.333 fails
				// but 1/2 = 0.5 passes.
				double overlapRatioInput = (double) common / inputTokens.size();
				double overlapRatioPrevious = (double) common / previousTokens.size();

				return overlapRatioInput >= 0.34 || overlapRatioPrevious >= 0.34;
			}
		}
	}

	private static Set<String> toWordSet(String input) {
		Set<String> words = new HashSet<>();
		// Splits on runs of anything that is not a letter or digit, and keeps only tokens longer
		// than one character, so "a" or "I" never count as shared words.
		String[] tokens = separatorPattern.split(input.toLowerCase(Locale.ROOT));

		Arrays.stream(tokens).map(String::trim).filter(token -> token.length() > 1).forEach(words::add);

		return words;
	}
}
