/*
 * Translates one text through the Papago translation endpoint by posting source, target and text
 * as form parameters, with the client id and secret from preferences sent as headers. An "error"
 * reply is logged at WARNING and returned as an error result, or as null when it carries no
 * message. Otherwise the text comes from message.result.translatedText, and a missing level yields
 * null. Any exception is wrapped in RuntimeException.
 */
package com.zensario.translate.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PapagoTranslator {

    private static final Logger logger = Logger.getLogger(PapagoTranslator.class.getName());

    public static TranslationResult translate(TranslationRequest req) {
        try {
            JsonObject o = Preference.PAPAGO_OPTION.getJsonObject();
            HttpRequest request = new HttpRequest("https://papago.apigw.ntruss.com/nmt/v1/translation", HttpMethod.POST);
            request.addHeader("x-ncp-apigw-api-key-id", o.getString("clientId"));
            request.addHeader("x-ncp-apigw-api-key", o.getString("clientSecret"));
            request.addFormParam("source", req.getSourceLang());
            request.addFormParam("target", req.getTargetLang());
            request.addFormParam("text", req.getText());

            JsonObject json = request.toJson();

            if (json.hasKey("error")) {
                // The raw reply is logged before its message is extracted, so the body is recorded
                // even when the message is absent.
                logger.log(Level.WARNING, json.render());
                String status = json.getObject("error").getString("message");
                return status == null ? null : new TranslationResult(status, true);
            }

            JsonObject message = json.getObject("message");
            if (message == null) {
                return null;
            }
            JsonObject result = message.getObject("result");
            if (result == null) {
                return null;
            }

            return new TranslationResult(result.getString("translatedText"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
