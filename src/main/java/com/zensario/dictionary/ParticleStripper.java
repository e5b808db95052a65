/*
 * Reduces a Korean word to a form found in the word set by stripping a trailing particle or
 * ending. When a bare strip is not found, it tries the dictionary form from Conjugations. stem
 * checks the word itself, then passes ASCII text through, then makes a 이/히 check, then tries each
 * particle in list order, and finally tries the dictionary form of the whole word. It returns null
 * when none of these matches.
 */
package com.zensario.dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class ParticleStripper {

	/**
	 * Starts with 17 entries, and the constructor adds more, duplicates included. stem returns on
	 * the first particle whose strip succeeds, so list order decides which ending is removed.
	 */
	private List<String> particles = new ArrayList<>(Arrays.asList("은", "는", "이", "가", "을", "를", "와", "과", "로", "으로", "에서", "에게", "께", "의", "와서", "부터", "까지"));
	
	private final WordSet wordSet;
	
	private final Conjugations rules;
	
	/**
	 * Loads a fresh WordSet, which parses korean.json again.
	 */
	public ParticleStripper() {
		this(new WordSet());
	}

	private ParticleStripper(WordSet wordSet) {
		particles.add("이");
		particles.add("가");
		particles.add("께서");
		particles.add("에서");
		particles.add("서");
		particles.add("이");
		particles.add("이다");
		particles.add("의");
		particles.add("을");
		particles.add("를");
		particles.add("이");
		particles.add("가");
		particles.add("에");
		particles.add("에게");
		particles.add("께");
		particles.add("한테");
		particles.add("에서");
		particles.add("에게서");
		particles.add("한테서");
		particles.add("보다");
		particles.add("로");
		particles.add("으로");
		particles.add("로서");
		particles.add("로써");
		particles.add("의로서");
		particles.add("의로써");
		particles.add("고");
		particles.add("라고");
		particles.add("이라고");
		particles.add("와");
		particles.add("과");
		particles.add("랑");
		particles.add("이랑");
		particles.add("에");
		particles.add("같이");
		particles.add("처럼");
		particles.add("만큼");
		particles.add("만치");
		particles.add("야");
		particles.add("아");
		particles.add("여");
		particles.add("이여");
		particles.add("이사여");
		particles.add("와");
		particles.add("과");
		particles.add("하고");
		particles.add("이다");
		particles.add("이며");
		particles.add("에다");
		particles.add("에닥");
		particles.add("랑");
		particles.add("이랑");
		particles.add("은");
		particles.add("는");
		particles.add("도");
		particles.add("만");
		particles.add("이");
		particles.add("가");
		particles.add("을");
		particles.add("를");
		particles.add("부터");
		particles.add("부터의");
		particles.add("까지");
		particles.add("마저");
		particles.add("조차");
		particles.add("일랑");
		particles.add("커녕");
		particles.add("새로에");
		particles.add("손");
		particles.add("서껀");
		particles.add("들");
		particles.add("인들");
		particles.add("엔들");
		particles.add("마는");
		particles.add("만");
		particles.add("만을");
		particles.add("그래");
		particles.add("그려");
		particles.add("뿐");
		particles.add("만");
		particles.add("따라");
		particles.add("토록");
		particles.add("치고");
		particles.add("밖에");
		particles.add("인즉");
		particles.add("대로");
		particles.add("요");
		particles.add("나");
		particles.add("이나");
		particles.add("란");
		particles.add("이란");
		particles.add("든가");
		particles.add("이든가");
		particles.add("든지");
		particles.add("이든지");
		particles.add("나마");
		particles.add("이나마");
		particles.add("야");
		particles.add("이야");
		particles.add("이야말로");
		particles.add("만큼");
		particles.add("만치");
		particles.add("하고");
		particles.add("하기");
		particles.add("하는");
		particles.add("하면");
		particles.add("하여");
		particles.add("하지");
		particles.add("한");
		particles.add("한다면");
		particles.add("할");
		particles.add("합니다");
		particles.add("해야");
		particles.add("이나");
		particles.add("이도");
		particles.add("입니다");
		particles.add("다");
		particles.add("습니다");
		particles.add("에");
		particles.add("에서는");
		particles.add("으면");
		particles.add("로도");
		particles.add("들을");
		particles.add("들이");
		particles.add("들도");
		particles.add("뿐만");
		rules = new Conjugations();
		this.wordSet = wordSet;
	}
	
	public final String stem(String str) {
		if (wordSet.contains(str)) {
			return str;
		}
		if (StringUtils.isAsciiPrintable(str)) {
			return str;
		}
		// A word ending in 이 whose 히 spelling is a known word gets null instead of being stripped.
		// The length check keeps a lone "이" out of this test.
		if (str.endsWith("이") && str.length() > 1) {
			final String temp = str.substring(0, str.length() - 1) + "히";
			if (wordSet.contains(temp)) {
				return null;
			}
		}
		for (String particle : particles) {
			if (str.endsWith(particle)) {
				// Example: "학교에서" first matches "에서" and leaves "학교", which is returned if the
				// word set holds it. A word that is exactly a particle, like "는", leaves an empty
				// stem; isAsciiPrintable accepts it, so "" comes back.
				final String stem = str.substring(0, str.length() - particle.length());
				if (wordSet.contains(stem)) {
					return stem;
				}
				// A stem left as ASCII-printable text, such as a Latin word before its particle,
				// is returned without any lookup.
				if (StringUtils.isAsciiPrintable(stem)) {
					return stem;
				}
				// Each call builds a new RuleEngine inside toDictionaryForm, which parses
				// rule.json again.
				final String dictionary = rules.toDictionaryForm(stem);
				if (dictionary != null && wordSet.contains(dictionary)) {
					return dictionary;
				}
			}
		}
		final String dictionary = rules.toDictionaryForm(str);
		if (dictionary != null && wordSet.contains(dictionary)) {
			return dictionary;
		}
		return null;
	}

}
