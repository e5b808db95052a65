/*
 * Sorts books by title, with nulls first, so that runs of digits compare by their numeric value.
 * compareNatural parses digit runs as BigInteger, so long numbers cannot overflow, and compares
 * other characters by char value. Example: "Vol 9" sorts before "Vol 10" because 9 < 10.
 */
package com.zensario.book.domain;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;

public final class NaturalOrder {
	public static void sortByTitle(List<Book> list) {
		list.sort(Comparator.comparing(Book::getTitle, Comparator.<String>nullsFirst(NaturalOrder::compareNatural)));
	}

	private static int compareNatural(String s1, String s2) {
		int i = 0, j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);

			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				// 解析数字部分
				int numStart1 = i;
				while (i < s1.length() && Character.isDigit(s1.charAt(i))) {
					i++;
				}
				int numStart2 = j;
				while (j < s2.length() && Character.isDigit(s2.charAt(j))) {
					j++;
				}

				// "07" and "7" parse as equal, so if the rest also matches, the final length check
				// puts "7" first.
				BigInteger num1 = new BigInteger(s1.substring(numStart1, i));
				BigInteger num2 = new BigInteger(s2.substring(numStart2, j));

				int cmp = num1.compareTo(num2);
				if (cmp != 0) {
					return cmp;
				}
			} else {
				// 直接比较字符
				int cmp = Character.compare(c1, c2);
				if (cmp != 0) {
					return cmp;
				}
				i++;
				j++;
			}
		}
		// 如果公共部分相同，较短的字符串优先
		return Integer.compare(s1.length(), s2.length());
	}
}
