/*
 * Translates one text through the Google Cloud Translation v2 API with a GET whose query string
 * carries the preference key, source, target and URL-encoded text. A reply with "data" yields the
 * first "translatedText", or null when the translations array is missing or empty. A reply with
 * "error" yields an error result holding its message, and a reply with neither key yields null.
 */
package com.zensario.translate.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class GoogleTranslator {

    public static TranslationResult translate(TranslationRequest req) {
        try {
            String url = "https://translation.googleapis.com/language/translate/v2" + "?format=text"
                + "&key=" + Preference.GOOGLE_TRANSLATE_OPTION.getJsonObject().getString("key");
            // Only the text is URL-encoded; the language codes are appended exactly as
            // TranslationRequest returns them.
            url += "&source=" + req.getSourceLang();
            url += "&target=" + req.getTargetLang();
            url += "&q=" + URLEncoder.encode(req.getText(), "UTF-8");

            HttpRequest request = new HttpRequest(url, HttpMethod.GET);
            JsonObject json = request.toJson();

            JsonObject data = json.getObject("data");
            if (data != null) {
                JsonArray translations = data.getArray("translations");
                if (translations != null && !translations.isEmpty()) {
                    JsonObject result = (JsonObject) translations.getItems().get(0);
                    return new TranslationResult(result.getString("translatedText"));
                }
                return null;
            }

            JsonObject error = json.getObject("error");
            if (error == null) {
                return null;
            }

            return new TranslationResult(error.getString("message"), true);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
