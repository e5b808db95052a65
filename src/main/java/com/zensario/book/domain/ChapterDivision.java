/*
 * Lists the three sections a chapter can belong to and builds a JSON array that groups every
 * ChapterType under its translated section label. Each group's children come from filtering
 * ChapterType.values() with that group's own predicate, so children keep the ChapterType
 * declaration order.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;

/**
 * Chapter is divided by three main sections
 * FrontMatter, TextMatter and BackMatter
 */
public enum ChapterDivision {

    FRONT_MATTER,
    TEXT,
    BACK_MATTER;

    /**
     * Return all Chapter Division and child Chapter Types in a Json Array
     *
     * @return Json Array
     */
    public static JsonArray all() {
        // The three group objects are added in fixed order: front matter, text, then back matter.
        JsonArray jsonArray = new JsonArray();

        // Front Matter
        jsonArray.addObject(chapterDivision -> {
            chapterDivision.putString("name", ChapterDivision.FRONT_MATTER.i18n());
            chapterDivision.putArray("children", chapterTypes -> {
                for (ChapterType chapterType : ChapterType.values()) {
                    if (chapterType.isFrontMatter()) chapterTypes.addValue(chapterType.toJson());
                }
            });
        });

        // Text Matter
        jsonArray.addObject(chapterDivision -> {
            chapterDivision.putString("name", ChapterDivision.TEXT.i18n());
            chapterDivision.putArray("children", chapterTypes -> {
                for (ChapterType chapterType : ChapterType.values()) {
                    if (chapterType.isMain()) chapterTypes.addValue(chapterType.toJson());
                }
            });
        });

        // Back Matter
        jsonArray.addObject(chapterDivision -> {
            chapterDivision.putString("name", ChapterDivision.BACK_MATTER.i18n());
            chapterDivision.putArray("children", chapterTypes -> {
                for (ChapterType chapterType : ChapterType.values()) {
                    // Bibliography counts as back matter but is kept out of this list.
                    if (chapterType.isBackMatter() && chapterType != ChapterType.BIBLIOGRAPHY) {
                        chapterTypes.addValue(chapterType.toJson());
                    }
                }
            });
        });

        return jsonArray;
    }

    public final String i18n() {
        // The key is "label." plus the lower-cased constant name, e.g. BACK_MATTER gives
        // "label.back_matter".
        return I18n.translate("label." + this.name().toLowerCase());
    }
}
