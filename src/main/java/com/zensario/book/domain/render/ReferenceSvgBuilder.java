/*
 * Builds an SVG that draws an image and lays transparent link rectangles over it, one per
 * reference object in the visual JSON after the first line of an element's content. Results are
 * cached by element id, version, size and source in a static map shared by all instances. A null
 * return means there is nothing to overlay, and the caller then falls back to a plain image.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ReferenceSvgBuilder {

    private static final Logger logger = Logger.getLogger(ReferenceSvgBuilder.class.getName());
    /**
     * Optional.empty records negative results, because computeIfAbsent stores no mapping when its
     * function returns null.
     */
    private static final Map<String, Optional<String>> cache = new ConcurrentHashMap<>();

    public final String toSvg(String src, int width, int height, String content, ChapterElement element) {
        // For element e1, version 3, size 700x450 and src /r/book_image/get/e1?3, the key is
        // e1_3_700_450_/r/book_image/get/e1?3.
        String key = String.format("%s_%d_%d_%d_%s", element.getId(), element.getVersion(), width, height, src);

        return cache.computeIfAbsent(key, k -> {
            var visual = parseVisualJson(content);
            if (visual == null) {
                return Optional.empty();
            }

            List<JsonObject> references = new ArrayList<>();

            visual.forEachObject("objects", object -> {
                if ("reference".equals(object.getString("type"))
                        && StringUtils.isNotBlank(object.getString("referenceId"))) {
                    references.add(object);
                }
            });

            if (references.isEmpty()) {
                return Optional.empty();
            }

            // Negative origins are clamped to 0, and rectangle positions are taken relative to
            // this origin.
            double minX = Math.max(0, visual.getDouble("minX"));
            double minY = Math.max(0, visual.getDouble("minY"));

            XmlWriter svg = new XmlWriter();

            String svgWidth = width > 0 ? Integer.toString(width) : null;
            String svgHeight = height > 0 ? Integer.toString(height) : null;
            // viewBox is set only when both sizes are positive, so one user unit maps to one pixel
            // of the given size.
            String viewBox = width > 0 && height > 0 ? "0 0 " + width + " " + height : null;

            svg.openTag("svg",
                    "xmlns", "http://www.w3.org/2000/svg",
                    "width", svgWidth,
                    "height", svgHeight,
                    "viewBox", viewBox,
                    "style", "display:block");

            svg.emptyTag("image", "href", src, "width", svgWidth, "height", svgHeight);

            // Draw references
            for (JsonObject ref : references) {
                JsonArray point = ref.getArray("point");
                // A point needs x1, y1, x2 and y2; missing or shorter arrays are skipped.
                if (point == null || point.size() < 4) {
                    continue;
                }

                List<JsonValue> items = point.getItems();
                double x1 = Double.parseDouble(items.get(0).toString());
                double y1 = Double.parseDouble(items.get(1).toString());
                double x2 = Double.parseDouble(items.get(2).toString());
                double y2 = Double.parseDouble(items.get(3).toString());

                // Corners may come in any order. With point 120,80,40,200 and origin 30,50, the
                // rect is x 10, y 30, width 80 and height 120, with values truncated to ints.
                int rectX = (int) (Math.min(x1, x2) - minX);
                int rectY = (int) (Math.min(y1, y2) - minY);
                int rectWidth = (int) Math.abs(x2 - x1);
                int rectHeight = (int) Math.abs(y2 - y1);

                String referenceId = ref.getString("referenceId");
                String title = StringUtils.defaultIfBlank(ref.getString("text"), "Reference");

                // Each reference links to its document view in a new tab, with its text, or
                // Reference when blank, as the tooltip title.
                svg.openTag("a", "data-ref", referenceId, "href", "/r/document/view/" + referenceId, "target", "_blank");
                svg.emptyTag("rect", "x", Integer.toString(rectX), "y", Integer.toString(rectY),
                        "width", Integer.toString(rectWidth), "height", Integer.toString(rectHeight),
                        "fill", "transparent");
                svg.openTag("title").appendText(title).openTag("/title");
                svg.openTag("/a");
            }

            svg.openTag("/svg");
            return Optional.of(svg.toString());
        }).orElse(null);
    }

    private static JsonObject parseVisualJson(String content) {
        // The first line is the image key, so content without a newline, or with nothing after it,
        // has no visual.
        if (content == null) return null;
        int endOfFirstLine = content.indexOf("\n");
        if (endOfFirstLine == -1) return null;

        String jsonContent = content.substring(endOfFirstLine + 1);
        if (StringUtils.isBlank(jsonContent)) return null;

        try {
            return new JsonParser(jsonContent).parseObject();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to parse Visual JSON", e);
            return null;
        }
    }
}
