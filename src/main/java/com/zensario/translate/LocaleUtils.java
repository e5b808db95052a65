/*
 * Derives the locales used when translating a book. The source locale comes from a per-book
 * application preference that holds a language tag, and the target is the book's own locale.
 * English and Portuguese are collapsed to bare language locales, which drops any region. Also
 * capitalizes the first letter of a text.
 */
package com.zensario.translate;

import com.zensario.base.domain.PreferenceType;
import com.zensario.base.domain.UserPreference;
import com.zensario.book.domain.Book;

import java.util.Locale;

public final class LocaleUtils {

    public static Locale localeOf(Book book) {
        String language = originalLanguagePref(book).getValue();
        // A tag such as pt-BR splits at the first hyphen into language and country; without a
        // hyphen only the language is set.
        int idx = language.indexOf("-");
        return normalize(idx == -1
                ? new Locale(language)
                : new Locale(language.substring(0, idx), language.substring(idx + 1))
        );

    }

    public static Locale translationLocale(Book book) {
        return normalize(book.getLocale());
    }

    private static Locale normalize(Locale locale) {
        String language = locale.getLanguage();
        return "en".equals(language)
                ? Locale.ENGLISH
                : "pt".equals(language)
                    ? new Locale("pt")
                    : locale;
    }

    public static Locale localeFromTag(String tag) {
        // Matching is by prefix, so any tag starting with en or pt maps to the bare language,
        // while any other tag becomes the language part whole.
        return tag.startsWith("en")
                ? Locale.ENGLISH
                : tag.startsWith("pt")
                    ? new Locale("pt")
                    : new Locale(tag);
    }

    public static UserPreference originalLanguagePref(Book book) {
        // The preference key is the fixed prefix plus the book id, giving one stored original
        // language per book.
        return new UserPreference(
                "original_lang_" + book.getId()
                ,PreferenceType.APPLICATION
        );
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        char c = text.charAt(0);
        // Text that starts with a non-letter or an already uppercase letter is returned unchanged;
        // only a leading lowercase letter is uppercased.
        if (!Character.isAlphabetic(c) || !Character.isLowerCase(c)) {
            return text;
        } else {
            if (text.length() == 1) {
                return Character.toString(Character.toUpperCase(c));
            } else {
                return Character.toUpperCase(c) + text.substring(1);
            }
        }
    }

}
