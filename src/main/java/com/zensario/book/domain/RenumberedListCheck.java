/*
 * Reports whether an element is a renumbered list. Its "renumbered" config flag must be true,
 * which defaults to false, and its style must be ORDERED_LIST or STEP1.
 */
package com.zensario.book.domain;

import com.zensario.theme.StyleType;

/**
 * 自動採番リストであるか。
 *
 */
public final class RenumberedListCheck {

    public static boolean isRenumberedList(ChapterElement element) {

        // Is renumbered list
        final boolean renumbered = element.getConfigBoolean(
            "renumbered", false
        );

        if (!renumbered) {
            return false;
        }

        final StyleType style = element.getStyleType();

        // 順序付きリスト
        if (style != StyleType.ORDERED_LIST && style != StyleType.STEP1) {
            return false;
        }

        return true;
    }
}
