/*
 * Ways a section can be displayed. get parses a mode name case-insensitively, and a blank value
 * means NONE. options lists value and translated name pairs for selection, leaving GRID out. The
 * i18n key is "label.none" for NONE, and otherwise "label.section_view_" plus the lower-cased
 * name.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

/**
 * セクションの表示方法。
 *
 */
public enum SectionView {

    /** なし */
    NONE,

    /** タブ */
    TAB,

    /** アコーディオン */
    ACCORDION,

    /** 展開済みのアコーディオン */
    OPENED_ACCORDION,

    /** グリッド */
    GRID,

    /** ボックス */
    BOX,

    ;

    /**
     * Non-blank text that names no constant makes valueOf throw IllegalArgumentException; "tab"
     * and "Tab" both give TAB.
     */
    public static SectionView get(String value) {

        if (StringUtils.isBlank(value)) {

            return NONE;

        } else {
            return valueOf(value.toUpperCase());
        }
    }


    public static JsonArray options() {

        final JsonArray options = new JsonArray();

        for (SectionView type : values()) {

            // GRID remains a value that get accepts, but it is not offered as an option.
            if (type == GRID) {
                continue;
            }

            options.addValue(
                type.toJson()
            );
        }

        return options;
    }


    public final String getName() {

        if (NONE == this) {

            return "label.none";
        }

        // label.section_view_tab
        // label.section_view_accordion
        // label.section_view_opened_accordion
        // label.section_view_grid
        // label.section_view_box
        return StringUtils.join(
            "label.section_view", "_",
            toString().toLowerCase()
        );
    }

    public final JsonObject toJson() {


        return JsonConverter.buildObject(json -> {

            // value carries the constant name, which get parses back; name carries the translated
            // label.
            json.putString("value", name());
            json.putString("name", I18n.translate(getName()));
        });
    }
}
