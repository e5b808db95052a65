/*
 * Entry point for translation memory: records manual translations, resolves texts to source
 * entries, hands fuzzy lookup to TranslationMemoryMatcher and runs machine translation with
 * caching. translate first looks for a stored target of the requested type linked to the source
 * entry. Only on a miss does it call the Google, Papago or DeepL client, saving the result unless
 * it is an error. Source entries are found or created by locale and normalized text, so a
 * translation request stores its source text when it is absent.
 */
package com.zensario.translate.domain;

import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.List;
import java.util.Locale;

public final class TranslationMemoryService {

    /**
     * The static methods do not need this instance; only addManualTranslation and translate are
     * called on it.
     */
    private static final TranslationMemoryService INSTANCE = new TranslationMemoryService();

    public static TranslationMemoryService getInstance() {
        return INSTANCE;
    }

    /**
     * The source is found or created as MANUAL. A target is added only when no entry already has
     * the same target locale, normalized text and source id, so repeating the same pair stores
     * nothing new.
     */
    public final void addManualTranslation(Locale sourceLocale, String sourceText, Locale targetLocale, String targetText) {
        TranslationMemory tmSource = findOrCreateManual(sourceLocale, sourceText);
        List<TranslationMemory> targets = ModelQueries.findAll(TranslationMemory.class, condition -> {
            condition.addEqual("R_LOCALE", targetLocale);
            condition.addEqual("R_TEXT", TranslationMemory.normalizeText(targetText));
            condition.addEqual("R_SOURCE_ID", tmSource.getId());
        });
        if (targets.isEmpty()) {
            TranslationMemory tm = new TranslationMemory();
            tm.setLocale(targetLocale);
            tm.setType(TranslatorType.MANUAL);
            tm.setText(targetText);
            tm.setAttribute("R_SOURCE_ID", tmSource.getId());
            tm.save();
        }
    }

    private TranslationMemory findOrCreateManual(Locale locale, String text) {
        return findOrCreate(locale, text, TranslatorType.MANUAL);
    }

    /**
     * The first match wins when several entries share a locale and text. The type applies only to
     * a newly created entry, so an existing entry of another type is returned unchanged.
     */
    public static TranslationMemory findOrCreate(Locale locale, String text, TranslatorType type) {
        List<TranslationMemory> items = ModelQueries.findAll(TranslationMemory.class, condition -> {
            condition.addEqual("R_LOCALE", locale);
            condition.addEqual("R_TEXT", TranslationMemory.normalizeText(text));
        });

        final TranslationMemory source;
        if (items.isEmpty()) {
            source = new TranslationMemory();
            source.setType(type);
            source.setLocale(locale);
            source.setText(text);
            source.save();
        } else {
            source = items.get(0);
        }
        return source;
    }

    public static JsonObject findMatches(Locale sourceLocale, String sourceText, Locale targetLocale) {
        TranslationMemoryMatcher ma = new TranslationMemoryMatcher();
        return ma.findMatches(sourceLocale, sourceText, targetLocale);
    }

    public static List<TranslationMemory> findBySource(TranslationMemory source, Locale targetLocale) {
        return ModelQueries.findAll(TranslationMemory.class, condition -> {
            condition.addEqual("R_SOURCE_ID", source);
            condition.addEqual("R_LOCALE", targetLocale);
        });
    }

    /**
     * Finds or creates the MANUAL source entry and returns a stored target with the same locale
     * and type if one exists; otherwise it calls the chosen translator. For API or MANUAL no
     * client is called, the result stays null and null is returned. An error result comes back as
     * an unsaved entry.
     */
    public final TranslationMemory translate(TranslatorType type, TranslationRequest req) {
        Locale sourceLocale = req.getSourceLocale();
        Locale targetLocale = req.getTargetLocale();
        String source = req.getText();

        List<TranslationMemory> tmsManual;
        TranslationMemory tmSource = findOrCreateManual(sourceLocale, source);

        TranslationMemory target = null;

        if (tmSource != null) {
            final TranslationMemory sourceMemory = tmSource;
            tmsManual = ModelQueries.findAll(TranslationMemory.class, condition -> {
                condition.addEqual("R_SOURCE_ID", sourceMemory);
                condition.addEqual("R_LOCALE", targetLocale);
                // With the type filter, a stored MANUAL translation does not satisfy a GOOGLE
                // request, so each translator keeps its own cached target.
                condition.addEqual("R_TYPE", type);
            });
            target = tmsManual.isEmpty() ? null : tmsManual.get(0);
        }

        if (target != null) {
            return target;
        }

        TranslationResult result = null;
        if (type == TranslatorType.GOOGLE) {
            GoogleTranslator translator = new GoogleTranslator();
            result = translator.translate(req);
        } else if (type == TranslatorType.PAPAGO) {
            PapagoTranslator translator = new PapagoTranslator();
            result = translator.translate(req);
        } else if (type == TranslatorType.DEEP_L) {
            DeepLTranslator translator = new DeepLTranslator();
            result = translator.translate(req);
        }

        if (result == null) {
            return target;
        }

        if (!result.isError() && tmSource == null) {
            tmSource = new TranslationMemory();
            tmSource.setLocale(sourceLocale);
            tmSource.setType(TranslatorType.MANUAL);
            tmSource.setText(source);
            tmSource.save();
        }

        target = new TranslationMemory();
        target.setLocale(targetLocale);
        target.setType(type);
        // For an error result, toString prefixes "[ERROR]" to the message. setText then trims the
        // text and drops one trailing '.', '?' or '!'.
        target.setText(result.toString());
        if (tmSource != null) {
            target.setAttribute("R_SOURCE_ID", tmSource.getId());
        }

        // Errors are not saved, so a later call retries the translator instead of returning a
        // cached failure.
        if (!result.isError()) {
            target.save();
        }

        return target;
    }
}
