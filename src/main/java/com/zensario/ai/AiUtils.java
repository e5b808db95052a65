/*
 * Static helpers for the chatbot: turn a JSON array into a float embedding, keep the best results
 * above a configured similarity floor, and mask secret strings.
 */
package com.zensario.ai;

import com.zensario.ai.chatbot.ChatbotResult;
import com.zensario.base.domain.Preference;
import com.zensario.json.JsonArray;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class AiUtils {

    public static float[] parseEmbedding(JsonArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        final float[] array = new float[jsonArray.size()];
        for (int i = 0; i < jsonArray.size(); ++i) {
            // Each item is rendered back to text and parsed, so a non-numeric item throws
            // NumberFormatException.
            array[i] = Float.parseFloat(jsonArray.getItems().get(i).render());
        }
        return array;
    }

    public static List<ChatbotResult> topMatches(List<ChatbotResult> results, int n) {
        final float minSimilarity = Preference.CHATBOT_MIN_SIMILARITY.getFloat();

        // Results under the preference's minimum are dropped, and the rest are sorted by
        // descending score and cut to n; a negative n gives an empty list.
        return results.stream().filter(h -> h.score >= minSimilarity).sorted(Comparator.comparingDouble(h -> -h.score)).limit(Math.max(0, n)).collect(Collectors.toList());
    }

    public static String maskSecret(String string) {
        if (string == null) {
            return null;
        }
        final int length;
        if ((length = string.length()) < 15) {
            return "******";
        }
        // Strings under 15 characters become the mask alone; longer ones keep the first min(15,
        // length/3) characters and the last five, so a 30-character string keeps 10, then the
        // mask, then 5.
        return string.substring(0, Math.min(15, length / 3)) + "******" + string.substring(length - 5);
    }
}
