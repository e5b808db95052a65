/*
 * Stored terminology rule that pairs target words with a recommended word, a rule type and a
 * description. The target words are kept as one newline-separated string, normalized when set and
 * split back into a list by getTargetWords. toJson adds the type's translated label next to its
 * name.
 */
package com.zensario.book.domain;

import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 用語適合ルール。
 *
 */
public class TerminologyRule extends Model {

    private static final long serialVersionUID = 1L;

    // Attributes
    /** 言い換え（または間違い）対象となるワード（複数）。１行つ改行コードで区切る。 */
    private String targetWord;

    /** 推奨ワードの値 */
    private String recommendWord;

    /** ルールタイプ */
    private TerminologyRuleType type;

    /** 説明文 */
    private String description;


    public final void setTargetWord(String targetWord) {

        if (targetWord == null) {

            this.targetWord = null;
            return;
        }

        // Each line is trimmed, blank lines are dropped and duplicates are removed while keeping
        // the first occurrence, then the lines are rejoined with "\n". Example: " a \n\nb\na"
        // becomes "a\nb". Input made only of blank lines is stored as an empty string, not null.
        this.targetWord = Arrays.stream(targetWord.split("\n"))
            .map(String::trim)
            .filter(v -> !v.isEmpty())
            .distinct()
            .collect(Collectors.joining("\n"));
    }

    public final void setRecommendWord(String recommendWord) {
        this.recommendWord = recommendWord;
    }

    public String getRecommendWord() {
        return this.recommendWord;
    }

    public final void setType(TerminologyRuleType type) {
        this.type = type;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     *targetWord を改行コードで区切って単語リストで返します。
     *
     * @return targetWord の単語リスト
     */
    public List<String> getTargetWords() {

        if (this.targetWord == null) {

            return Collections.emptyList();
        }

        // An empty stored string splits into one empty token, which the filter drops, so the
        // result is an empty list. The result is not deduplicated here.
        return Arrays.stream(this.targetWord.split("\n"))
            .map(String::trim)
            .filter(v -> !v.isEmpty())
            .collect(Collectors.toList());
    }

    @Override
    public JsonObject toJson(JsonMode jsonMode) {

        final JsonObject json = new JsonObject();

        json.putString("id", getId());
        json.putString("targetWord", this.targetWord);
        json.putString("recommendWord", this.recommendWord);
        // A null type gives null for both type and typeLabel.
        json.putString("type", this.type == null ? null : this.type.name());
        json.putString("typeLabel", this.type == null ? null : this.type.getLabel());
        json.putString("description", this.description);
        json.putLong("createTime", getCreateTimeInMillis());
        json.putLong("updateTime", getUpdateTimeInMillis());

        return json;
    }
}
