/*
 * Persisted override of one translation, holding a key, a value and a locale. I18n.applyModel
 * writes the value into the in-memory bundle chosen by the locale's language, and I18n.revertModel
 * restores the bundled value it saved. toJson serializes the row together with its timestamps.
 */
package com.zensario.base.tool.i18n;

import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.TableName;
import com.zensario.util.AppUtils;

import java.util.Locale;

/**
 * Persisted label override for a translation key and locale.
 */
@TableName(tableName = "I18N")
public class I18nModel extends Model
{
    private static final long serialVersionUID = -7417197640292355446L;

    /**
     * Translation key (e.g. "label.oauth").
     */
    private String key;

    /**
     * Translated message.
     */
    private String value;

    /**
     * Locale of the translated message.
     */
    private Locale locale;

    public String getKey()
    {
        return key;
    }

    public final void setKey(String key)
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public final void setValue(String value)
    {
        this.value = value;
    }

    /**
     * I18n picks the bundle by this locale's language only, but builds its override key from the
     * full locale string, so "ko_KR" gives keys such as "ko_KR_label.id".
     */
    public Locale getLocale()
    {
        return locale;
    }

    public final void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    @Override
    public JsonObject toJson(final JsonMode mode)
    {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.putString("id", getId());
        jsonObject.putString("key", key);
        jsonObject.putString("value", value);
        // A row without a locale serializes without "locale" and "localeLabel" rather than
        // failing.
        if (locale != null)
        {
            jsonObject.putLocale("locale", locale);
            jsonObject.putString("localeLabel", AppUtils.getLocaleDisplayName(this.locale));
        }
        jsonObject.putLong("createTime", this.getCreateTimeInMillis());
        jsonObject.putLong("updateTime", this.getUpdateTimeInMillis());
        return jsonObject;
    }
}
