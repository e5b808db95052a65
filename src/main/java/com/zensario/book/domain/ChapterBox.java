/*
 * Gathers a box from a flat list of chapter elements. The element at the given index must have
 * style BOX_START, and it becomes the head. The elements after it form the body until a BOX_END, a
 * heading or the end of the list. The box records where it stops, so a scan over the list can
 * continue after it, and its label is read from the head's configuration.
 */
package com.zensario.book.domain;

import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * ボックス
 *
 */
public final class ChapterBox {

    private final ChapterElement head;
    private final List<ChapterElement> body = new ArrayList<>();

    /**
     * Index of the last element the box consumes: the BOX_END marker, the element just before a
     * stopping heading, or the last index of the list.
     */
    private int endIndex;

    private ChapterBox(ChapterElement head) {
        this.head = head;
    }

    /**
     * 開始位置からボックスを収集する。
     *
     * @param elements 要素一覧
     * @param startIdx 開始位置
     * @return ボックス、ボックスの開始ではない場合はnull
     */
    public static ChapterBox collectFrom(List<ChapterElement> elements, int startIdx) {

        final ChapterElement element = elements.get(startIdx);

        if (element.getStyleType() != StyleType.BOX_START) {
            return null;
        }

        final ChapterBox box = new ChapterBox(element);

        for (int i = startIdx + 1; i < elements.size(); i++) {

            final ChapterElement current = elements.get(i);

            final StyleType style = current.getStyleType();

            if (style == StyleType.BOX_END) {

                // The closing marker counts as consumed but is not added to the body.
                box.endIndex = i;
                return box;
            }

            // stop at heading
            if (current.isHeading()) {

                // The heading is not part of the box, so endIndex + 1 is the heading itself.
                // Example: a start at 3 and a heading at 7 give a body of 4..6 and an endIndex of
                // 6.
                box.endIndex = i - 1;
                return box;
            }

            box.body.add(current);
        }

        // With no closing marker or heading, the box runs to the end of the list. A start on the
        // last element gives an empty body and an endIndex equal to startIdx.
        box.endIndex = elements.size() - 1;

        return box;
    }

    public final ChapterElement getHead() {
        return this.head;
    }

    public final List<ChapterElement> getBody() {
        return this.body;
    }

    public final int getEndIndex() {
        return this.endIndex;
    }

    public static String getStyleName() {
        return StyleType.BOX.toString().toLowerCase();
    }

    public final String getLabel() {

        // A missing label and a label of only whitespace both come out as an empty string, not
        // null.
        return StringUtils.trimToEmpty(
            this.head.getConfigString("label", null)
        );
    }
}
