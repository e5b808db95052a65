/*
 * Finds img tags written inline in an element's text and emits each distinct src once. The text is
 * an image's caption, or the content of any other non-object element. Each src becomes either an
 * empty img tag or a JSON entry carrying the element id. The seen set belongs to the instance, so
 * a URL is emitted only the first time across all elements and both methods handled by the same
 * renderer.
 */
package com.zensario.book.html;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class ImgTagElementRenderer extends ElementRenderer {

    /**
     * Length of the literal prefix, used to jump from a match to the first character of the URL.
     */
    private static final int PREFIX_LENGTH = "<img src=\"".length();

    private final Set<String> seenUrls = new HashSet<>();

    @Override
    public final boolean accepts(ChapterElement element) {
        // Object elements are never accepted, even when their content contains img tags.
        if (element.isObject()) {
            return false;
        } else if (element.isImage()) {
            // Images whose caption is turned off through omit_caption are skipped.
            if (element.getConfigBoolean("omit_caption", false)) {
                return false;
            }

            String caption = element.getConfigString("caption", null);

            // Only the substring "<img" is tested. A tag with single quotes or with attributes
            // before src is therefore accepted, but the scan finds no URL in it.
            return StringUtils.isNotBlank(caption) && caption.contains("<img");
        } else {
            String content = element.getContent();

            return StringUtils.isNotBlank(content) && content.contains("<img");
        }
    }

    @Override
    public final void render(ChapterElement element, XmlWriter html) {
        String text = element.isImage() ? element.getConfigString("caption", null) : element.getContent();
        // The scan matches only the exact text <img src=" written with double quotes.
        int index = text.indexOf("<img src=\"");

        while (index != -1) {
            int beginIndex = index + PREFIX_LENGTH;

            // A source with no closing quote leaves index at -1 and ends the search.
            index = text.indexOf("\"", beginIndex);

            if (index == -1) {
                break;
            }

            String src = text.substring(beginIndex, index);

            if (!seenUrls.contains(src)) {
                seenUrls.add(src);

                html.emptyTag("img", "src", src);
            }

            // The search resumes at the closing quote. For example, in two adjacent tags with src
            // a.png, the second match is found but dropped as already seen.
            index = text.indexOf("<img src=\"", index);
        }
    }

    @Override
    public final JsonArray toJson(ChapterElement element) {
        JsonArray array = new JsonArray();
        // Same scan as render, but each new src is collected as a JSON object with the element id
        // instead of being written as a tag.
        String text = element.isImage() ? element.getConfigString("caption", null) : element.getContent();
        int index = text.indexOf("<img src=\"");

        while (index != -1) {
            int beginIndex = index + PREFIX_LENGTH;

            index = text.indexOf("\"", beginIndex);

            if (index == -1) {
                break;
            }

            String src = text.substring(beginIndex, index);

            if (!seenUrls.contains(src)) {
                array.addObject(object -> {
                    object.putString("elementId", element.getId());
                    object.putString("src", src);
                });
                seenUrls.add(src);
            }

            index = text.indexOf("<img src=\"", index);
        }

        return array;
    }
}
