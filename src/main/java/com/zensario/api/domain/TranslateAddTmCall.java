/*
 * Stores a source and target translation pair in translation memory. Both "source" and "target"
 * must be objects with non-blank locale and text. A missing object stops at once, while missing
 * fields are all collected and reported together. The source entry is found or created with type
 * API, and the target text is added as a new API entry linked to it through R_SOURCE_ID unless an
 * entry with the same text already exists for that source and target locale.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.json.JsonObject;
import com.zensario.translate.LocaleUtils;
import com.zensario.translate.domain.TranslationMemory;
import com.zensario.translate.domain.TranslationMemoryService;
import com.zensario.translate.domain.TranslatorType;

import org.apache.commons.lang3.StringUtils;

/**
 * API - Save translation to Translation Memory
 */
public class TranslateAddTmCall extends ApiRequestHandler {

    @Override
    public void execute() {
        JsonObject source = getObjectParameter("source");
        // A missing object returns at once, since none of its fields could be checked.
        if (source == null) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "source");
            return;
        } else {
            if (StringUtils.isBlank(source.getString("locale"))) {
                addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "source.locale");
            }
            if (StringUtils.isBlank(source.getString("text"))) {
                addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "source.text");
            }
        }

        JsonObject target = getObjectParameter("target");
        if (target == null) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "target");
            return;
        } else {
            if (StringUtils.isBlank(target.getString("locale"))) {
                addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "target.locale");
            }
            if (StringUtils.isBlank(target.getString("text"))) {
                addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "target.text");
            }
        }

        if (hasErrors()) {
            return;
        }

        TranslationMemoryService.getInstance();
        // assert source exists
        TranslationMemory sourceTm = TranslationMemoryService.findOrCreate(
                LocaleUtils.localeFromTag(source.getRequiredString("locale")),
                source.getString("text"),
                TranslatorType.API);

        // assert target not exists
        String text = target.getString("text");
        boolean notExists = true;
        // Only entries for this source in the target locale are compared; the match is exact and
        // case-sensitive, so an existing "Hello" does not block adding "hello".
        for (TranslationMemory tm : TranslationMemoryService.findBySource(sourceTm,
                LocaleUtils.localeFromTag(target.getRequiredString("locale")))) {
            if (text != null && text.equals(tm.getText())) {
                notExists = false;
                break;
            }
        }

        // When a matching entry already exists, the call succeeds without writing anything.
        if (notExists) {
            // add new tm if not exists
            TranslationMemory tm = new TranslationMemory();
            tm.setType(TranslatorType.API);
            tm.setText(target.getString("text"));
            tm.setLocale(LocaleUtils.localeFromTag(target.getRequiredString("locale")));
            tm.setAttribute("R_SOURCE_ID", sourceTm.getId());
            tm.save();
        }
    }
}
