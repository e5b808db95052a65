package com.zensario.base.tool.i18n;

import com.zensario.AppVersion;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.ModelQueries;
import com.zensario.model.SchemaHelper;
import com.zensario.util.AppUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class is responsible for internationalization (i18n) and localization (l10n) of the web application.
 * It contains locale-specific bundle texts.
 */
public final class I18n
{
    private I18n()
    {

    }

    /**
     * The default locale.
     */
    static final Locale defaultLocale = Locale.ENGLISH;

    /**
     * The static cache map for a string value (value) bound to a string id (key) for each language (primary key).
     */
    static final Map<String, Map<String, String>> bundles = new HashMap<>();

    /**
     * Original bundle values replaced by I18n model rows, keyed by locale and key.
     */
    private static final Map<String, String> overrides = new HashMap<>();

    /**
     * Load the bundled resources on startup (see {@link #loadResources()}).
     */
    static
    {
        // Runs once, when the class is first used. Persisted overrides are not applied here, only
        // by reload() or loadModels().
        loadResources();
    }

    /**
     * Reloads bundled resources and persisted i18n overrides.
     */
    public static void reload()
    {
        // Both maps are cleared together so overrides never keeps originals from an earlier load.
        // Otherwise revertModel could restore stale text.
        bundles.clear();
        overrides.clear();
        loadResources();
        // Models must be applied after the resources so that each recorded original is the freshly
        // loaded bundle value.
        loadModels();
    }

    /**
     * Loads language bundles of the supported languages from the bundled JSON resource file. A missing translation
     * falls back to the English value, or to the Korean value when English is missing too.
     *
     * <pre>
     * [{
     *      "key": "label.id",
     *      "en": "Identifier",
     *      "ko": "아이디",
     *      "ja": "識別子"
     * }]
     * </pre>
     */
    public static void loadResources()
    {
        // Outside a Tomcat deployment no bundle is created. translateIn then returns keys
        // unchanged, and applyModel and revertModel do nothing.
        if (!AppUtils.isTomcatDeployment())
        {
            return;
        }

        // Initialize locale bundle maps to store text data
        String[] languages;
        // The language list is read from preferences on every load, so a language switched on
        // later gets a bundle only after reload().
        for (final String language : languages = supportedLanguages())
        {
            bundles.put(language, new HashMap<>());
        }

        // Load translations from resources (see "web/resource/i18n.json")
        final JsonParser parser = new JsonParser(new File(AppUtils.getHomeProperty(), "/web/resource/i18n.json"));
        final JsonArray json = parser.parseArray();
        json.forEachObject(jsonObject ->
        {
            final String key = jsonObject.getString("key");

            // A key with neither "en" nor "ko" stores null for every language it lacks.
            // translateIn treats that null as a missing entry.
            String fallback = null;
            if (jsonObject.hasKey("en"))
            {
                fallback = jsonObject.getString("en");
            }
            else if (jsonObject.hasKey("ko"))
            {
                fallback = jsonObject.getString("ko");
            }

            // Every supported language gets an entry for each key. A text missing in "ja"
            // therefore shows the English or Korean text, not the key.
            for (final String language : languages)
            {
                if (jsonObject.hasKey(language))
                {
                    bundles.get(language).put(key, jsonObject.getString(language));
                }
                else
                {
                    bundles.get(language).put(key, fallback);
                }
            }
        });
    }

    /**
     * Applies model rows that override bundled resource values, if the i18n table exists.
     */
    public static void loadModels()
    {
        if (SchemaHelper.tableExists("R_I18N"))
        {
            for (final I18nModel model : ModelQueries.findAll(I18nModel.class))
            {
                applyModel(model);
            }
        }
    }

    /**
     * "en" and "ko" are always present, and "ja" and "zh" are added by their preferences. E.g.
     * only SUPPORT_CHINESE true gives ["en", "ko", "zh"].
     */
    private static String[] supportedLanguages()
    {
        String languages = "en,ko";
        if (Preference.SUPPORT_JAPANESE.isTrue() && Preference.SUPPORT_CHINESE.isTrue())
        {
            languages = "en,ko,ja,zh";
        }
        else if (Preference.SUPPORT_JAPANESE.isTrue())
        {
            languages = "en,ko,ja";
        }
        else if (Preference.SUPPORT_CHINESE.isTrue())
        {
            languages = "en,ko,zh";
        }

        return languages.split(",");
    }

    /**
     * Applies a persisted i18n model to the in-memory bundle.
     */
    public static void applyModel(final I18nModel model)
    {
        if (!AppUtils.isTomcatDeployment())
        {
            return;
        }

        final Locale locale = model.getLocale();
        final Map<String, String> bundle;
        // An override for a language without a bundle is dropped without notice.
        if ((bundle = bundles.get(locale.getLanguage())) == null)
        {
            return;
        }

        final String currentValue = bundle.get(model.getKey());
        // The override key uses the full locale string, e.g. "ko_KR_label.id", while the bundle is
        // chosen by language only. revertModel must receive the same locale to find the original.
        final String modelKey = locale + "_" + model.getKey();
        // Only the first override of a key records the original. Applying several models to one
        // key still lets revertModel restore the bundled text rather than an earlier override.
        if (!overrides.containsKey(modelKey))
        {
            overrides.put(modelKey, currentValue);
        }
        bundle.put(model.getKey(), model.getValue());
    }

    /**
     * Reverts an in-memory override previously applied from a persisted i18n model.
     */
    public static void revertModel(final I18nModel model)
    {
        if (!AppUtils.isTomcatDeployment())
        {
            return;
        }

        final Locale locale = model.getLocale();
        final Map<String, String> bundle;
        if ((bundle = bundles.get(locale.getLanguage())) == null)
        {
            return;
        }

        final String modelKey = locale + "_" + model.getKey();
        final String originalValue;
        // null means either nothing was recorded or the key had no bundled value. In both cases
        // the key is removed, so lookup falls back to English or to the key.
        if ((originalValue = overrides.get(modelKey)) == null)
        {
            bundle.remove(model.getKey());
        }
        else
        {
            bundle.put(model.getKey(), originalValue);
        }

        overrides.remove(modelKey);
    }

    /**
     * Translates the given string id (key) according to the current locale.
     *
     * @param key the string id to translate
     * @return translated text according to the current locale. If the key does not exist, returns the given key itself.
     */
    public static String translate(final String key)
    {
        return translateIn(LocaleResolver.currentLocale(), key);
    }

    /**
     * Translates and formats the given string id (key) according to the current locale.
     *
     * @param key the string id to translate
     * @return translated text according to the current locale. If the key does not exist, returns the given key itself.
     */
    public static String translateWithArgs(final String key, final Object... args)
    {
        return formatIn(LocaleResolver.currentLocale(), key, args);
    }

    /**
     * Translates the given string id (key) according to the given locale.
     *
     * @param locale the locale to choose a language bundle
     * @param key    the string id to translate
     * @return translated text according to the given locale. If the key does not exist, returns the given key itself.
     */
    public static String translateIn(Locale locale, final String key)
    {
        // At most two passes are made: the given locale, then defaultLocale. A null locale skips
        // the loop and returns the key.
        while (locale != null)
        {
            final Map<String, String> map;
            final String language = locale.getLanguage();
            if ((map = bundles.get(language)) == null)
            {
                // The pseudo-language "key" shows the keys themselves
                if ("key".equals(language))
                {
                    return key;
                }

                // In case of the default locale, return the key itself
                if (defaultLocale.equals(locale))
                {
                    return key;
                }

                // Try the default locale
                locale = defaultLocale;
                continue;
            }

            final String s;
            if ((s = map.get(key)) != null)
            {
                return s;
            }

            // In case of the default locale, return the key itself
            if (defaultLocale.equals(locale))
            {
                return key;
            }

            // Try with the default locale
            locale = defaultLocale;
        }

        return key;
    }

    /**
     * Translates and formats the given string id (key) according to the given locale.
     *
     * @param locale the locale to choose a language bundle
     * @param key    the string id to translate
     * @return translated text according to the given locale. If the key does not exist, returns the given key itself.
     */
    public static String formatIn(Locale locale, final String key, final Object... args)
    {
        // A missing key comes back as itself and is then used as the pattern.
        final String pattern = translateIn(locale, key);
        try
        {
            // MessageFormat treats single quotes as escapes, so a translation needs a doubled ''
            // to show one apostrophe.
            return MessageFormat.format(pattern, args);
        }
        catch (final IllegalArgumentException ex)
        {
            // Illegal pattern
            return pattern;
        }
    }

    /**
     * Returns the bundle dictionary for a specific language code, or the English one when that
     * language has no bundle.
     */
    public static Map<String, String> bundleFor(final String language)
    {
        // A null or unknown language yields the English bundle. When no bundles were loaded it
        // yields an immutable empty map.
        if (language != null && bundles.containsKey(language))
        {
            return bundles.get(language);
        }
        return bundles.getOrDefault(defaultLocale.getLanguage(), Collections.emptyMap());
    }

    /**
     * Translates the key and appends the release label and the current locale to a help link in the text.
     *
     * @param key the string id of a text with a help link
     * @return translated text with the updated help link
     */
    public static String helpLink(final String key)
    {
        final String link = translate(key);

        // The end of the link is taken to be the next single quote, so the text must quote the
        // link with '.
        final int i = link.indexOf("https://www.vendor.example/r/app_help/");
        if (i != -1)
        {
            // The link must be followed by a single quote. With none, j is -1 and substring throws
            // StringIndexOutOfBoundsException.
            final int j = link.indexOf("'", i);
            // "/<release label>/<request locale>" is inserted just before the closing quote, e.g.
            // "app_help/x'" becomes "app_help/x/<label>/ko'".
            return link.substring(0, j) + "/" + AppVersion.getReleaseLabel() + "/" + RequestContext.getLocale() + link.substring(j);
        }

        return link;
    }

    /**
     * Resolves {@link Locale} based on the system environments. Unsupported languages fall back to English.
     *
     * @return locale for the operating environment
     */
    public static Locale detectLocale()
    {
        // Only Korean is detected. Any other system language, Japanese and Chinese included, gives
        // English.
        final String language = System.getProperty("user.language");

        // Check if default system language is Korean
        if (language != null && language.startsWith("ko"))
        {
            return Locale.KOREAN;
        }

        // English fallback for unsupported system languages.
        return Locale.ENGLISH;
    }

    /**
     * Returns the whole bundle for the locale's language as a flat key-to-text JSON object. Region
     * and variant are dropped, so "ko_KR" uses "ko".
     */
    public static JsonObject bundleAsJson(final Locale locale)
    {
        // Resolve supported language (Korean / Japanese / Chinese / English)
        final Locale localeOrDefault;
        switch (locale.getLanguage())
        {
            case "ko":
                localeOrDefault = new Locale("ko");
                break;
            // "ja" and "zh" without a loaded bundle still fall back to English through bundleFor.
            case "ja":
                localeOrDefault = new Locale("ja");
                break;
            case "zh":
                localeOrDefault = new Locale("zh");
                break;
            default:
                localeOrDefault = Locale.ENGLISH;
        }

        final JsonObject jsonObject = new JsonObject();
        bundleFor(localeOrDefault.getLanguage()).forEach(jsonObject::putString);
        return jsonObject;
    }
}
