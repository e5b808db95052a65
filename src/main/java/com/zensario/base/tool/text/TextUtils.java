/*
 * Static text helpers with no instance state. A static initializer fills lookup tables once at
 * class load, and indexLabel reads them to sort a string under one heading by its first character:
 * a Latin letter, the head of a kana row, a Hangul initial consonant, "Numbers" or "Symbols". The
 * other methods split or parse strings that use backslash escapes, convert between camel case,
 * snake case and enum display labels, escape XML markup characters, and hash text with SHA-1.
 */
package com.zensario.base.tool.text;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.text.WordUtils;

@SuppressWarnings("unused")
public final class TextUtils {
  /**
   * The 19 initial consonants in Unicode syllable order, so a syllable's offset from '가' divided
   * by 588 is an index into this array.
   */
  private static final String[] hangulInitials = new String[] { "ㄱ", "ㄲ", "ㄴ", "ㄷ", "ㄸ", "ㄹ", "ㅁ", "ㅂ", "ㅃ", "ㅅ", "ㅆ", "ㅇ", "ㅈ", "ㅉ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ" };

  private static final Map<Integer, String> latinBase = new HashMap<>();
  private static final Map<Integer, String> kanaBase = new HashMap<>();

  private static final Set<String> supportedLanguages = new HashSet<>();

  static {
    // each group maps every listed character to its first entry
    String[][] groups = { { "A", "Á", "À", "Â", "Ä", "Ã", "Å", "a", "á", "à", "â", "ä", "ã", "å", "ª", "ā", "ǎ", "ɑ" }, { "B", "b" }, { "C", "Ç", "c", "ç" }, { "D", "d" }, { "E", "É", "È", "Ê", "Ë", "e", "é", "è", "ê", "ë", "ě", "ē" }, { "F", "f", "ƒ" }, { "G", "g" }, { "H", "h" }, { "I", "Í", "Ì", "Î", "Ï", "i", "ì", "í", "î", "ï" }, { "J", "j" }, { "K", "k" }, { "L", "l" }, { "M", "m" }, { "N", "Ñ", "n", "ñ" }, { "O", "Ó", "Ò", "Ô", "Ö", "Õ", "Ø", "o", "ó", "ò", "ô", "ö", "õ", "ø", "º", "ō", "ǒ" }, { "P", "p" }, { "Q", "q" }, { "R", "r" }, { "S", "s" }, { "T", "t" }, { "U", "Ú", "Ù", "Û", "Ü", "u", "ú", "ù", "û", "ü" }, { "V", "v" }, { "W", "w" }, { "X", "x" }, { "Y", "Ÿ", "y", "ÿ" }, { "Z", "z" } };
    for (String[] group : groups) {
      String key = group[0];

      for (String ch : group) {
        // Keys are the char code of each single-character entry, so both cases and accented forms
        // fold to the uppercase base letter.
        latinBase.put(Integer.valueOf(ch.charAt(0)), key);
      }
    }

    String[][] moras = { { "あ", "い", "う", "え", "お" }, { "か", "き", "く", "け", "こ", "が", "ぎ", "ぐ", "げ", "ご" }, { "さ", "し", "す", "せ", "そ", "ざ", "じ", "ず", "ぜ", "ぞ" }, { "た", "ち", "つ", "て", "と", "だ", "ぢ", "づ", "で", "ど" }, { "な", "に", "ぬ", "ね", "の" }, { "は", "ひ", "ふ", "へ", "ほ", "ば", "び", "ぶ", "べ", "ぼ", "ぱ", "ぴ", "ぷ", "ぺ", "ぽ" }, { "ま", "み", "む", "め", "も" }, { "や", "ゆ", "よ" }, { "ら", "り", "る", "れ", "ろ" }, { "わ", "を" } };

    for (String[] mora : moras) {
      String r = mora[0];

      for (String s : mora) {
        // Voiced and semi-voiced kana share their row's first entry, so "ぱ" and "ば" both map to
        // "は".
        kanaBase.put(Integer.valueOf(s.charAt(0)), r);
      }
    }

    supportedLanguages.add(Locale.ENGLISH.getLanguage());
    supportedLanguages.add(Locale.KOREAN.getLanguage());
  }

  /**
   * Compares only the language part, so any region of English or Korean matches; a null locale
   * throws NullPointerException.
   */
  public static boolean isEnglishOrKorean(Locale locale) {
    return supportedLanguages.contains(locale.getLanguage());
  }

  public static String indexLabel(String s) {
    if (s != null && !s.isEmpty()) {
      char ch = s.charAt(0);

      // The folding tables are checked before the range tests, so accented letters get their base
      // letter rather than "Symbols".
      if (latinBase.containsKey(Integer.valueOf(ch)))
        return latinBase.get(Integer.valueOf(ch));
      if (kanaBase.containsKey(Integer.valueOf(ch)))
        return kanaBase.get(Integer.valueOf(ch));
      if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
        return Character.toString(s.charAt(0)).toUpperCase();
      // Example: '나' is 45208, and (45208 - 44032) / 588 = 2, which gives "ㄴ".
      if (ch >= '가' && ch <= '힣')
        // each initial consonant covers 21 vowels x 28 finals = 588 syllables
        return hangulInitials[(ch - 44032) / 588];
      if (CharUtils.isAsciiNumeric(s.charAt(0))) {
        return "Numbers";
      }
      return "Symbols";
    }

    // A null or empty string has no label.
    return null;
  }

  private static final Set<String> voidElements = new HashSet<>();
  static {
    voidElements.add("br");
    voidElements.add("hr");
    voidElements.add("img");
    voidElements.add("input");

    voidElements.add("rootfile");
  }
  /**
   * The match is exact and case-sensitive, so "BR" is not found.
   */
  public static boolean isVoidElement(String name) {
    return voidElements.contains(name);
  }

  // splits on the delimiter; a backslash escapes the next character, and a
  // delimiter at the start or end of a part is kept as text
  public static List<String> splitEscaped(String s, char delimiter) {
    List<String> list = new ArrayList<>();

    StringBuilder buffer = new StringBuilder();

    boolean escaped = false;

    int length = s.length();

    // Example with ',': "a\,b,c" gives ["a,b", "c"], and "a,,b" gives ["a", ",b"] because the
    // second comma meets an empty buffer.
    for (int i = 0; i < length; i++) {
      char ch = s.charAt(i);

      if (ch == delimiter) {
        if (escaped) {
          buffer.append(ch);

          escaped = false;
        }
        else if (buffer.length() == 0 || i == length - 1) {
          buffer.append(ch);

          escaped = false;
        } else {
          list.add(buffer.toString());

          buffer.setLength(0);

          escaped = false;
        }

      } else if (ch == '\\') {
        if (escaped) {

          escaped = false;

          buffer.append(ch);
        } else {

          // A backslash is never stored by itself. A lone trailing backslash is dropped, and a
          // doubled one yields a single backslash.
          escaped = true;
        }

      } else {
        escaped = false;

        buffer.append(ch);
      }
    }

    // The last part is added only if it is non-empty, so an empty input yields an empty list.
    if (buffer.length() > 0) {
      list.add(buffer.toString());
    }

    return list;
  }

  // text before an unescaped open character becomes the first part, text up to the close character the second
  public static TextPair parseBracedParts(String s, char open, char close) {
    TextPair pair = new TextPair();

    StringBuilder buffer = new StringBuilder();

    boolean escaped = false;

    boolean both = false;

    int length = s.length();

    for (int i = 0; i < length; i++) {
      char ch = s.charAt(i);

      // Example with '(' and ')': "name(value)" gives first "name" and second "value". A second
      // unescaped open replaces first with the text gathered since the previous open.
      if (ch == open) {
        if (escaped) {

          escaped = false;

          buffer.append(ch);

        }
        else {

          pair.setFirst(buffer.toString());

          buffer.setLength(0);

          both = true;
        }

      } else if (ch == close) {
        // A close that comes before any open is kept as literal text.
        if (escaped || !both) {

          escaped = false;

          buffer.append(ch);

        }
        else if (buffer.length() > 0) {

          pair.setSecond(buffer.toString());

          buffer.setLength(0);

          both = false;
        }

      }
      else if (ch == '\\') {
        if (escaped) {

          escaped = false;

          buffer.append(ch);
        } else {

          escaped = true;
        }

      } else {
        escaped = false;

        buffer.append(ch);
      }
    }

    if (buffer.length() > 0)
    {
      // an unclosed brace stays part of the first text
      if (both) {
        pair.setFirst(pair.getFirst() + open + buffer.toString());
      } else {
        pair.setFirst(buffer.toString());
      }
    }

    return pair;
  }

  public static String enumLabel(Enum<?> e) {
    // Example: STATUS_ACTIVE gives "Status Active".
    return (e == null) ? null : WordUtils.capitalizeFully(e.toString().toLowerCase().replace("_", " "));
  }

  public static String toSnakeCase(String s) {
    return (s == null) ? null : separateCamelCase(s, "_");
  }

  public static String separateCamelCase(String s, String sep) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);

      // Each uppercase letter after the first character gets the separator and is lowercased:
      // "userId" becomes "user_id", and "URL" becomes "u_r_l".
      if (Character.isUpperCase(ch)) {
        if (i > 0)
          sb.append(sep);
        sb.append(Character.toLowerCase(ch));
      } else {
        sb.append(ch);
      }
    }

    return sb.toString();
  }

  public static String toCamelCase(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();

    int n = s.length();
    for (int i = 0; i < n; i++) {
      char ch = s.charAt(i);

      if (i == 0) {
        sb.append(Character.toLowerCase(ch));
      } else if ((ch == '-' || ch == '_') && i + 1 < n) {
        sb.append(Character.toUpperCase(s.charAt(++i)));
      } else {
        sb.append(Character.toLowerCase(ch));
      }
    }

    return sb.toString();
  }

  public static Object escapeXml(String s) {
    // The ampersand is replaced first so that the entities added for '<' and '>' are not escaped
    // twice. Quote characters are left as they are.
    return (s == null) ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public static String sha1Hex(String value) {
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
      messageDigest.update(value.getBytes("UTF-8"));

      // BigInteger drops leading zero bytes, so %040X pads the result back to the full 40
      // uppercase hex digits.
      return String.format("%040X", new BigInteger(1, messageDigest.digest()));
    }
    catch (UnsupportedEncodingException|NoSuchAlgorithmException ex) {
      // Both checked exceptions are wrapped in an unchecked exception, so callers need no try
      // block. A null value fails earlier, with NullPointerException.
      throw new RuntimeException(ex);
    }
  }
}
