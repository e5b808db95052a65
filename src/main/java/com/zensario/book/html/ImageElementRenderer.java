/*
 * Picks image elements whose mode is not reference, other or clip, and writes one lazy-loading img
 * tag for each. The content is used either as a full URL or as a thumbnail key, and thumbnails are
 * capped at 200 pixels high.
 */
package com.zensario.book.html;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;

import org.apache.commons.lang3.StringUtils;

public final class ImageElementRenderer extends ElementRenderer {

    @Override
    public final boolean accepts(ChapterElement element) {
        // A missing mode gives null, which passes all three mode checks.
        String mode = element.getConfigString("mode", null);

        return element.isImage()
                && !"reference".equals(mode)
                && !"other".equals(mode)
                && !"clip".equals(mode);
    }

    @Override
    public final void render(ChapterElement element, XmlWriter html) {
        String key = element.getContent();

        // Blank content writes nothing for the element.
        if (StringUtils.isNotBlank(key)) {
            String src;
            String width = null;
            String height = null;

            // Content starting with "http", which includes https, is used unchanged as the source
            // and gets no width or height.
            if (key.startsWith("http")) {
                src = key;
            } else {
                // Only the first line of the content is used as the thumbnail key.
                src = "/r/image/thumbnail/" + key.split("\n")[0];

                width = element.getConfigString("width", null);
                height = element.getConfigString("height", null);

                // A height above 200 is scaled down to 200, and the width shrinks in proportion
                // using integer division. For example, width 400 and height 300 give height 200
                // and width 200*400/300 = 266. In that case the width must be present and numeric,
                // or parseInt throws.
                if (height != null) {
                    int heightValue = Integer.parseInt(height);

                    if (heightValue > 200) {
                        int wv = Integer.parseInt(width);

                        height = Integer.toString(200);
                        width = Integer.toString(200 * wv / heightValue);
                    }
                }
            }

            html.openTag("img",
                    "id", "reference_" + element.getId(),
                    "src", src,
                    "width", width,
                    "height", height,
                    "loading", "lazy");
        }
    }
}
