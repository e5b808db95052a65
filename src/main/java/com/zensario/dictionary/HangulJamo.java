/*
 * Finds and removes the final consonant of a precomposed Hangul syllable by block arithmetic.
 * Syllables start at U+AC00, and each initial-vowel pair spans 28 code points, the first of which
 * has no final. finals lists the 27 final jamo in that order, so an offset i within the block maps
 * to finals.get(i - 1).
 */
package com.zensario.dictionary;

import java.util.ArrayList;
import java.util.List;

public final class HangulJamo {
	
	private static final List<String> initials = new ArrayList<>(); //자음(ㄱ~ㅎ)
	
	private static final List<String> vowels = new ArrayList<>(); //모음(ㅏ~ㅣ)
	
	private static final List<String> finals = new ArrayList<>(); //종성(ㄱ~ㅎ)
	
	static {
		initials.add("ㄱ");
		initials.add("ㄲ");
		initials.add("ㄴ");
		initials.add("ㄷ");
		initials.add("ㄸ");
		initials.add("ㄹ");
		initials.add("ㅁ");
		initials.add("ㅂ");
		initials.add("ㅃ");
		initials.add("ㅅ");
		initials.add("ㅆ");
		initials.add("ㅇ");
		initials.add("ㅈ");
		initials.add("ㅉ");
		initials.add("ㅊ");
		initials.add("ㅋ");
		initials.add("ㅌ");
		initials.add("ㅍ");
		initials.add("ㅎ");
		vowels.add("ㅏ");
		vowels.add("ㅐ");
		vowels.add("ㅑ");
		vowels.add("ㅒ");
		vowels.add("ㅓ");
		vowels.add("ㅔ");
		vowels.add("ㅕ");
		vowels.add("ㅖ");
		vowels.add("ㅗ");
		vowels.add("ㅘ");
		vowels.add("ㅙ");
		vowels.add("ㅚ");
		vowels.add("ㅛ");
		vowels.add("ㅜ");
		vowels.add("ㅝ");
		vowels.add("ㅞ");
		vowels.add("ㅟ");
		vowels.add("ㅠ");
		vowels.add("ㅡ");
		vowels.add("ㅢ");
		vowels.add("ㅣ");
		finals.add("ㄱ");
		finals.add("ㄲ");
		finals.add("ㄳ");
		finals.add("ㄴ");
		finals.add("ㄵ");
		finals.add("ㄶ");
		finals.add("ㄷ");
		finals.add("ㄹ");
		finals.add("ㄺ");
		finals.add("ㄻ");
		finals.add("ㄼ");
		finals.add("ㄽ");
		finals.add("ㄾ");
		finals.add("ㄿ");
		finals.add("ㅀ");
		finals.add("ㅁ");
		finals.add("ㅂ");
		finals.add("ㅄ");
		finals.add("ㅅ");
		finals.add("ㅆ");
		finals.add("ㅇ");
		finals.add("ㅈ");
		finals.add("ㅊ");
		finals.add("ㅋ");
		finals.add("ㅌ");
		finals.add("ㅍ");
		finals.add("ㅎ");
	}
	
	/**
	 * Example: '갑' is U+AC11, so its offset is 17 and 17 % 28 = 17, and finals.get(16) returns
	 * "ㅂ". An offset that is a multiple of 28, as for '가', returns null.
	 */
	public static String getFinalConsonant(char ch) {
		final int unicode = ch - 0xAC00;
		// Math.abs keeps the index non-negative when ch lies below U+AC00, where Java's % gives a
		// negative remainder.
		final int index = Math.abs(unicode % 28);
		if (index == 0) {
			return null;
		}
		return finals.get(index - 1);
	}
	
	//적용대상문자: [가-깋][나-닣][다-딯]...[사-싷][아-잏][자-짛][차-칳][카-킿][타-팋][파-핗][하-힣]
	public static char removeFinalConsonant(char ch) {
		// Subtracts the offset within the 28-point block, so '갑' U+AC11 minus 17 gives '가' U+AC00.
		return (char) (ch - (ch - 0xAC00) % 28);
	}

}
