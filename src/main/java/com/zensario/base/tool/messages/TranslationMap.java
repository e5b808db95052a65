package com.zensario.base.tool.messages;

import com.zensario.base.tool.i18n.I18n;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps keys to message keys and translates them on lookup.
 */
public final class TranslationMap
{
    /**
     * Message keys by key.
     */
    private final Map<String, String> entries = new HashMap<>();

    public final boolean isEmpty()
    {
        return entries.isEmpty();
    }

    /**
     * Converts a stored key into a localized Message value.
     */
    public final String translate(String key)
    {
        // An unknown key passes null on, and I18n returns that unmatched key, so the result is
        // null.
        return I18n.translate(entries.get(key));
    }

    /**
     * The first argument is the lookup key that translate receives.
     */
    public final void put(String languageId, String translation)
    {
        entries.put(languageId, translation);
    }
}
