package com.zensario.base.tool.i18n;

import com.zensario.base.RequestContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Selects the appropriate language from user-entered multilingual text strings.
 *
 * <p>This class supports a simple translation format in which each language entry
 * is separated by a semicolon <code>;</code>, and each entry consists of a language code
 * followed by a colon <code>:</code> and the translated text. The language code is typically
 * a 2-letter ISO code (for example, <code>en</code> for English, <code>ko</code> for Korean, etc.).
 * Any unsupported or missing language will fall back to English (<code>en</code>).
 *
 * <h3>Example format:</h3>
 * <pre>en:This is English text;ko:이것은 한국어 문장입니다</pre>
 *
 * <p>If the user's locale does not match any entry, the text will default to the English version.
 * If no English entry exists either, the original string will be returned as-is.</p>
 */
public final class LocalizedText
{
    /**
     * Picks the appropriate text based on the current locale.
     *
     * @param compositeTranslatableStrings a string with language : translation pairs. Can be a simple <code>String</code>
     *                                     or a composite translation like <code>en:English text;ko:한국어 문장</code>.
     * @return the translated text in the preferred or fallback language.
     */
    public final String localize(final String compositeTranslatableStrings)
    {
        // Uses the request locale, not the user's locale that LocaleResolver.currentLocale
        // prefers.
        return pick(compositeTranslatableStrings, RequestContext.getLocale());
    }

    /**
     * Extracts the text for the given locale from a multilingual string.
     *
     * <p>The input string is expected to be formatted as {@code "lang1:text1;lang2:text2;..."}. If the
     * requested language is not present, the method attempts to fall back to English{@code ("en")}.
     * If neither is found, the original input string is returned.</p>
     *
     * @param str    the composite translatable string
     * @param locale the {@link Locale} used to determine which language to extract
     * @return the localized string for the given locale, or fallback if not found
     */
    private String pick(final String str, final Locale locale)
    {
        // Validate input parameters
        if (StringUtils.isBlank(str) || locale == null)
        {
            // A null or blank input is returned as it came in.
            return str;
        }

        // Parse the composite string into a map of locale-to-text entries.
        final Map<String, String> localeToStrings = parseTranslations(str);

        // Handle the given locale included or not
        final String language = locale.getLanguage();
        // Plain text without a colon parses to an empty map and is returned unchanged, e.g.
        // "Hello" gives "Hello". A string without an "en" entry whose language does not match is
        // also returned whole.
        if (localeToStrings.containsKey(language))
        {
            return localeToStrings.get(language);
        }

        // Fall back to English, or to the original string
        return localeToStrings.getOrDefault("en", str);
    }

    /**
     * Parses a composite string of the form {@code lang1:text1;lang2:text2;...} into a map
     * of language codes (e.g. "en" and "ko") to their corresponding translated strings.
     *
     * <p>If an invalid or malformed entry is encountered (missing colon), it is skipped.</p>
     *
     * @param str the raw composite string from user input
     * @return a mutable map of language-to-translation entries
     */
    public static Map<String, String> parseTranslations(final String str)
    {
        // A new mutable map is created on every call.
        final Map<String, String> result = new HashMap<>();

        // Split by semicolon, then for each "lang:text" segment:
        //   1) Find the colon index
        //   2) Extract substring before colon => language
        //   3) Extract substring after colon  => text
        //   4) Store in result map
        for (final String segment : str.split(";"))
        {
            // Only the first colon splits a segment, so the text may contain colons: "en:Time: 5"
            // gives "Time: 5". A semicolon always ends a segment and cannot appear in a text.
            final int colonIndex = segment.indexOf(":");
            if (colonIndex != -1)
            {
                // Codes and texts are neither trimmed nor lowercased, so "en:a; ko:b" stores "en"
                // and " ko". A later duplicate code overwrites the earlier one.
                final String lang = segment.substring(0, colonIndex);
                final String text = segment.substring(colonIndex + 1);
                result.put(lang, text);
            }
        }
        return result;
    }
}
