/*
 * Sends one text to the DeepL translate endpoint and turns the JSON reply into a
 * TranslationResult. Options come from a preference: a true "pro" selects the paid host over the
 * free one, and "apiKey" goes into the Authorization header. A reply with a "message" key comes
 * back as an error result; otherwise the first entry of "translations" supplies the text. Any
 * exception is rethrown wrapped in RuntimeException.
 */
package com.zensario.translate.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

public final class DeepLTranslator {

    public static TranslationResult translate(TranslationRequest req) {
        try {
            JsonObject o = Preference.DEEP_L_OPTION.getJsonObject();
            String url = o.isTrue("pro") ? "https://api.deepl.com/v2/translate" : "https://api-free.deepl.com/v2/translate";
            HttpRequest request = new HttpRequest(url, HttpMethod.POST);
            request.addHeader("Authorization", "DeepL-Auth-Key " + o.getString("apiKey"));
            request.addHeader("Content-Type", "application/json; charset=UTF-8");
            request.setJsonBody(
                JsonConverter.buildObject(j -> {
                    j.putArray("text", array -> array.addString(req.getText()));
                    // Codes are upper-cased before sending, so "en" goes out as "EN" and a
                    // request's "zh-TW" as "ZH-TW".
                    j.putString("source_lang", req.getSourceLang().toUpperCase());
                    j.putString("target_lang", req.getTargetLang().toUpperCase());
                })
            );

            JsonObject json = request.toJson();
            if (json.hasKey("message")) {
                return new TranslationResult(json.getString("message"), true);
            }
            // Only index 0 is read because the body sends a one-element text array.
            JsonObject result = json.getArray("translations").getObject(0);
            return new TranslationResult(result.getString("text"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
