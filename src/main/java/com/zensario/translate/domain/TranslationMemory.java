/*
 * Persisted translation-memory entry in table "TM", holding a locale, the translator type that
 * produced it and its normalized text. Entries form groups through the R_SOURCE_ID attribute: a
 * source entry has none, and each translation holds its source's id. toJson writes the entry's own
 * fields and, in COMPLEX mode, adds the rest of its group as SIMPLE JSON under "related".
 */
package com.zensario.translate.domain;

import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.TableName;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

@TableName(tableName = "TM")
public class TranslationMemory extends Model {

    private static final long serialVersionUID = -7631312902225163575L;

    private Locale locale;

    private TranslatorType type;

    private String text;

    public final void setLocale(Locale locale) {
        this.locale = locale;
    }

    public final void setType(TranslatorType type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public final void setText(String text) {
        // Normalizing on set keeps stored text in line with the queries, which pass their R_TEXT
        // values through normalizeText.
        this.text = normalizeText(text);
    }

    /**
     * The text as stored: trimmed, then without one trailing '.', '?' or '!' so "Hello." and
     * "Hello" are the same entry. Throws on null, and on blank text because charAt(-1) is out of
     * range.
     */
    public static String normalizeText(String text) {
        String s = text.trim();
        char ch = s.charAt(s.length() - 1);
        if (ch == '.' || ch == '?' || ch == '!') {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        json.putEnum("type", type);
        json.putString("text", text);
        json.putLocale("locale", locale);

        // Only COMPLEX mode runs the related query; every other mode returns just id, type, text
        // and locale.
        if (JsonMode.COMPLEX != mode) {
            return json;
        }

        List<TranslationMemory> items = getRelated();
        // An empty group omits the "related" key rather than writing an empty array.
        if (items.isEmpty()) {
            return json;
        }

        json.putValue("related", JsonConverter.toJsonArrayWithMode(items, JsonMode.SIMPLE));
        return json;
    }

    /**
     * For a source entry with no R_SOURCE_ID, this finds its translations. For a translation, it
     * finds every entry that shares its source, including itself, but not the source.
     */
    private List<TranslationMemory> getRelated() {
        String rid = getStringAttribute("R_SOURCE_ID");
        if (StringUtils.isBlank(rid)) {
            return ModelQueries.findAll(TranslationMemory.class, condition -> condition.addEqual("R_SOURCE_ID", getId()));
        }

        return ModelQueries.findAll(TranslationMemory.class, condition -> condition.addEqual("R_SOURCE_ID", rid));
    }
}
