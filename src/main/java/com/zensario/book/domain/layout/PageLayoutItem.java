/*
 * Holds one positioned element of a PDF page layout (its type, target page, optional content,
 * page-alignment flag and a flat map of dash-named style properties) and converts it between the
 * editor's JSON, the layout XML and back. The JSON constructor and setProperty both fill the same
 * ordered property map. setProperty also expands CSS-like shorthands such as border and padding
 * into per-side keys. toXml writes that map as property elements, which PageLayoutXmlReader feeds
 * back through setProperty. toJson turns the keys back into camelCase and, for text items, renders
 * or reuses a cached PNG preview of the text.
 */
package com.zensario.book.domain.layout;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.text.TextUtils;
import com.zensario.font.FontRegistry;
import com.zensario.json.JsonObject;
import com.zensario.pdf.preview.PreviewPanel;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.util.AppUtils;
import com.zensario.util.UnitConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PageLayoutItem {
    
/**
 * Used only to report failures while building the text preview in toJson.
 */
private static final Logger LOGGER = Logger.getLogger(PageLayoutItem.class.getName());

    /**
     * Builds an item with no content; alignToPage keeps its default of true.
     */
    public static PageLayoutItem create(PdfPageLayoutItemType type, String page) {
        return create(type, page, null);
    }

    /**
     * PageLayoutXmlReader uses this and then sets alignToPage and the properties itself; content
     * may be null for items that carry none.
     */
    public static PageLayoutItem create(PdfPageLayoutItemType type, String page, String content) {
        PageLayoutItem item = new PageLayoutItem(type);
        item.page = page;
        item.content = content;
        return item;
    }

    private final PdfPageLayoutItemType type;
    private String page;
    /**
     * Items made by create keep this true; the JSON constructor and the XML reader both overwrite
     * it from their input.
     */
    private boolean alignToPage = true;
    private String content;
    /**
     * Keys are lower-case dash-separated names such as padding-top or border-left-color. Insertion
     * order is kept, so toXml and toJson emit properties in the order they were set.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    private PageLayoutItem(PdfPageLayoutItemType type) {
        this.type = type;
    }

    /**
     * Reads an item in the editor's JSON shape. The type name is upper-cased before lookup, so
     * "text" maps to TEXT, and a name with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    public PageLayoutItem(JsonObject item) {
        type = PdfPageLayoutItemType.valueOf(item.getString("type").toUpperCase());
        page = item.getString("page");
        // Only these three types take content; for any other type the content field stays null.
        if (type == PdfPageLayoutItemType.TEXT || type == PdfPageLayoutItemType.IMAGE || type == PdfPageLayoutItemType.ICON) {
            content = item.getString("content");
        }

        // Unlike create, this takes the flag from the input instead of defaulting to true.
        alignToPage = item.isTrue("alignToPage");

        JsonObject style = item.getObject("style");

        // Only the property names the type declares are copied, and blank values are dropped. Each
        // name is split at its camel-case boundaries with dashes by TextUtils.separateCamelCase
        // before it is stored.
        type.getProperties().forEach(property -> {
            String value;
            if (StringUtils.isNotBlank(value = style.getString(property))) {
                properties.put(TextUtils.separateCamelCase(property, "-"), value);
            }
        });

        // Text items keep borders as a nested object per side. A side is stored only when its
        // style is set and not none and its width is set and not 0pt, so a side of {style: solid,
        // width: 0pt} adds nothing. toJson rebuilds the same nested shape using the same test.
        if (type == PdfPageLayoutItemType.TEXT) {
            if (style.hasKey("border")) {
                JsonObject border = style.getObject("border");
                for (String side : new String[] { "top", "right", "bottom", "left" }) {
                    if (border.hasKey(side)) {
                        JsonObject borderSide = border.getObject(side);
                        String borderStyle = borderSide.getString("style");
                        String borderWidth = borderSide.getString("width");
                        if (!StringUtils.isBlank(borderStyle) && !borderStyle.equals("none") && !StringUtils.isBlank(borderWidth) && !borderWidth.equals("0pt")) {
                            properties.put("border-" + side + "-style", borderStyle);
                            properties.put("border-" + side + "-color", borderSide.getString("color"));
                            properties.put("border-" + side + "-width", borderWidth);
                        }
                    }
                }
            }
        }
    }

    public final PdfPageLayoutItemType getType() {
        return type;
    }

    public final String getPage() {
        return page;
    }

    public final boolean isAlignToPage() {
        return alignToPage;
    }

    public final void setAlignToPage(boolean alignToPage) {
        this.alignToPage = alignToPage;
    }

    public final String getContent() {
        return content;
    }

    /**
     * Backwards compatible - will look for dashed version of property name
     */
    public final String getProperty(String name) {
        // The exact name is tried first; for padding_top the fallback below retries padding-top,
        // and the method returns null if neither key is stored.
        String value = properties.get(name);
        if (value == null) {
            // replace underscore with dash - backwards compatible
            String dashName = name.replace("_", "-");
            value = properties.get(dashName);
        }
        return value;
    }

    /**
     * Converts the stored length string to EMU through UnitConverter.toEmu.
     */
    public final long getLongProperty(String name) {
        return UnitConverter.toEmu(getProperty(name));
    }

    /**
     * Any conversion result of 0 is replaced by defval, so a property set to a zero length also
     * yields the default rather than 0.
     */
    public final long getLongProperty(String name, long defval) {
        long l;
        if ((l = UnitConverter.toEmu(getProperty(name))) == 0) {
            l = defval;
        }
        return l;
    }

    /**
     * Names are lower-cased before matching. Shorthand names expand into per-side keys and ignore
     * blank values. Any other name is stored lower-cased with its value as given, even when that
     * value is null or blank.
     */
    public final void setProperty(String name, String value) {
        switch (name.toLowerCase()) {
            case "border":
                // could be something like: 0pt none rgb(67,67,67)
                if (!StringUtils.isBlank(value)) {
                    int index = value.indexOf(" ");
                    if (index != -1) {
                        String width = value.substring(0, index);
                        int index2 = value.indexOf(" ", index + 1);
                        if (index2 != -1) {
                            String style = value.substring(index + 1, index2);
                            String color = value.substring(index2 + 1);
                            // A 0pt width or a none style means no border, so nothing is written
                            // and any earlier per-side border keys stay as they were.
                            if (!"0pt".equals(width) && !"none".equals(style)) {
                                setBorderWidth(width);
                                setBorderStyle(style);
                                setBorderColor(color);
                            }
                        }
                    }
                }
                break;
            case "border-color":
                setBorderColor(value);
                break;
            case "border-style":
                setBorderStyle(value);
                break;
            case "border-width":
                setBorderWidth(value);
                break;
            case "border-top":
                setBorderSide("top", value);
                break;
            case "border-right":
                setBorderSide("right", value);
                break;
            case "border-bottom":
                setBorderSide("bottom", value);
                break;
            case "border-left":
                setBorderSide("left", value);
                break;
            // Maps one to four single-space-separated values onto the sides. "2pt 4pt" gives top
            // and bottom 2pt and right and left 4pt; "1pt 2pt 3pt" gives top 1pt, right and left
            // 2pt, and bottom 3pt. Any other count of parts sets nothing.
            case "padding":
                if (!StringUtils.isBlank(value)) {
                    String[] parts = value.split(" ");
                    if (parts.length == 1) { // all
                        properties.put("padding-top", value);
                        properties.put("padding-right", value);
                        properties.put("padding-bottom", value);
                        properties.put("padding-left", value);
                    } else if (parts.length == 2) { // left/right top/bottom
                        String topBottom = parts[0].trim();
                        String rightLeft = parts[1].trim();
                        properties.put("padding-top", topBottom);
                        properties.put("padding-right", rightLeft);
                        properties.put("padding-bottom", topBottom);
                        properties.put("padding-left", rightLeft);
                    } else if (parts.length == 3) { // top right/left bottom
                        String top = parts[0].trim();
                        String rightLeft = parts[1].trim();
                        String bottom = parts[2].trim();
                        properties.put("padding-top", top);
                        properties.put("padding-right", rightLeft);
                        properties.put("padding-bottom", bottom);
                        properties.put("padding-left", rightLeft);
                    } else if (parts.length == 4) { // top right bottom left
                        String top = parts[0].trim();
                        String right = parts[1].trim();
                        String bottom = parts[2].trim();
                        String left = parts[3].trim();
                        properties.put("padding-top", top);
                        properties.put("padding-right", right);
                        properties.put("padding-bottom", bottom);
                        properties.put("padding-left", left);
                    }
                }
                break;
            // Names that are not shorthands, such as padding-top read back from toXml output, land
            // here unchanged apart from lower-casing.
            default:
                properties.put(name.toLowerCase(), value);
        }
    }

    /**
     * Splits on closing parentheses so colors containing commas and spaces stay whole. "rgb(1,1,1)
     * rgb(2,2,2)" splits into two parts, each trimmed and given its ")" back, which set top/bottom
     * and right/left. A single rgb(...) value yields one part and is stored unchanged on all four
     * sides.
     */
    private void setBorderColor(String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        String[] parts = value.split(Pattern.quote(")"));
        if (parts.length == 1) { // all
            properties.put("border-top-color", value);
            properties.put("border-right-color", value);
            properties.put("border-bottom-color", value);
            properties.put("border-left-color", value);
        } else if (parts.length == 2) { // left/right top/bottom
            String topBottom = parts[0].trim() + ")";
            String rightLeft = parts[1].trim() + ")";
            properties.put("border-top-color", topBottom);
            properties.put("border-right-color", rightLeft);
            properties.put("border-bottom-color", topBottom);
            properties.put("border-left-color", rightLeft);
        } else if (parts.length == 3) { // top right/left bottom
            String top = parts[0].trim() + ")";
            String rightLeft = parts[1].trim() + ")";
            String bottom = parts[2].trim() + ")";
            properties.put("border-top-color", top);
            properties.put("border-right-color", rightLeft);
            properties.put("border-bottom-color", bottom);
            properties.put("border-left-color", rightLeft);
        } else if (parts.length == 4) { // top right bottom left
            String top = parts[0].trim() + ")";
            String right = parts[1].trim() + ")";
            String bottom = parts[2].trim() + ")";
            String left = parts[3].trim() + ")";
            properties.put("border-top-color", top);
            properties.put("border-right-color", right);
            properties.put("border-bottom-color", bottom);
            properties.put("border-left-color", left);
        }
    }

    /**
     * Uses the same one-to-four mapping as padding on single-space splits, written to the four
     * border-*-style keys; more than four parts sets nothing.
     */
    private void setBorderStyle(String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        String[] parts = value.split(" ");
        if (parts.length == 1) { // all
            properties.put("border-top-style", value);
            properties.put("border-right-style", value);
            properties.put("border-bottom-style", value);
            properties.put("border-left-style", value);
        } else if (parts.length == 2) { // left/right top/bottom
            String topBottom = parts[0].trim();
            String rightLeft = parts[1].trim();
            properties.put("border-top-style", topBottom);
            properties.put("border-right-style", rightLeft);
            properties.put("border-bottom-style", topBottom);
            properties.put("border-left-style", rightLeft);
        } else if (parts.length == 3) { // top right/left bottom
            String top = parts[0].trim();
            String rightLeft = parts[1].trim();
            String bottom = parts[2].trim();
            properties.put("border-top-style", top);
            properties.put("border-right-style", rightLeft);
            properties.put("border-bottom-style", bottom);
            properties.put("border-left-style", rightLeft);
        } else if (parts.length == 4) { // top right bottom left
            String top = parts[0].trim();
            String right = parts[1].trim();
            String bottom = parts[2].trim();
            String left = parts[3].trim();
            properties.put("border-top-style", top);
            properties.put("border-right-style", right);
            properties.put("border-bottom-style", bottom);
            properties.put("border-left-style", left);
        }
    }

    /**
     * Uses the same mapping for the border-*-width keys; for example, "1pt 0pt" gives top and
     * bottom 1pt and right and left 0pt.
     */
    private void setBorderWidth(String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        String[] parts = value.split(" ");
        if (parts.length == 1) { // all
            properties.put("border-top-width", value);
            properties.put("border-right-width", value);
            properties.put("border-bottom-width", value);
            properties.put("border-left-width", value);
        } else if (parts.length == 2) { // left/right top/bottom
            String topBottom = parts[0].trim();
            String rightLeft = parts[1].trim();
            properties.put("border-top-width", topBottom);
            properties.put("border-right-width", rightLeft);
            properties.put("border-bottom-width", topBottom);
            properties.put("border-left-width", rightLeft);
        } else if (parts.length == 3) { // top right/left bottom
            String top = parts[0].trim();
            String rightLeft = parts[1].trim();
            String bottom = parts[2].trim();
            properties.put("border-top-width", top);
            properties.put("border-right-width", rightLeft);
            properties.put("border-bottom-width", bottom);
            properties.put("border-left-width", rightLeft);
        } else if (parts.length == 4) { // top right bottom left
            String top = parts[0].trim();
            String right = parts[1].trim();
            String bottom = parts[2].trim();
            String left = parts[3].trim();
            properties.put("border-top-width", top);
            properties.put("border-right-width", right);
            properties.put("border-bottom-width", bottom);
            properties.put("border-left-width", left);
        }
    }

    /**
     * Parses the shorthand for one side with its tokens in any order and stores each token under
     * the key its form indicates.
     */
    private void setBorderSide(String side, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        // Spaces inside parentheses are kept, so "1pt solid rgb(0, 0, 0)" splits into 1pt, solid
        // and rgb(0, 0, 0) rather than breaking the color at its spaces.
        boolean inColor = false;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (inColor) {
                if (character == ')') {
                    inColor = false;
                }
                part.append(character);
            } else if (character == '(') {
                inColor = true;
                part.append(character);
            } else {
                if (character == ' ') {
                    if (part.length() > 0) {
                        parts.add(StringUtils.trim(part.toString()));
                        part.setLength(0);
                    }
                } else {
                    part.append(character);
                }
            }
        }
        // Flushes the last token, which has no trailing space to end it.
        if (part.length() > 0) {
            parts.add(StringUtils.trim(part.toString()));
            part.setLength(0);
        }
        // Tokens ending in pt are widths, tokens starting with rgb (including rgba) are colors,
        // and anything else is a style. A later token of the same kind overwrites an earlier one.
        for (String str : parts) {
            if (str.endsWith("pt")) {
                properties.put(String.format("border-%s-width", side), str);
            } else if (str.startsWith("rgb")) {
                properties.put(String.format("border-%s-color", side), str);
            } else {
                properties.put(String.format("border-%s-style", side), str);
            }
        }
    }

    /**
     * Emits one item element in the shape PageLayoutXmlReader reads back: page, type and
     * alignToPage as attributes, optional content, then one property element per stored key in map
     * order.
     */
    public final String toXml() {
        StringBuilder xml = new StringBuilder();
        xml.append(String.format("<item page=\"%s\" type=\"%s\" alignToPage=\"%s\">\n", escapeXml(page), type, alignToPage));
        if (StringUtils.isNotBlank(content)) {
            // A literal ]]> in the content would end the CDATA section early, so it is split
            // across two sections. a]]>b is written as <![CDATA[a]]]]><![CDATA[>b]]>, which an XML
            // parser joins back into a]]>b.
            xml.append(String.format("<content><![CDATA[%s]]></content>", content.replace("]]>", "]]]]><![CDATA[>")));
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            xml.append(String.format("<property name=\"%s\" value=\"%s\" />\n", escapeXml(entry.getKey()), escapeXml(entry.getValue())));
        }
        xml.append("</item>");
        return xml.toString();
    }

    /**
     * Ampersands are replaced first so the entities added by the later replacements are not
     * escaped a second time; null passes through as null.
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public String toString() {
        // Shows only the property map, not the type, page or content.
        return properties.toString();
    }

    /**
     * Builds the editor's JSON form. For text items it also renders or reuses a preview image and,
     * as a side effect, drops the height property from this item.
     */
    public final JsonObject toJson() {
        JsonObject item = new JsonObject();
        item.putString("page", page);
        item.putEnum("type", type);
        item.putString("content", content);
        item.putBoolean("alignToPage", alignToPage);
        item.putObject("style", itemStyle -> {
            properties.forEach((key, value) -> {
                // skip transparent background colors
                if (!key.equals("background-color") || value == null || !value.startsWith("rgba(")) {
                    // Text items carry their borders in the nested border object built below
                    // instead of as flat keys; other types keep flat border keys in camelCase.
                    if (type != PdfPageLayoutItemType.TEXT || !key.startsWith("border")) {
                        itemStyle.putString(TextUtils.toCamelCase(key), value);
                    }
                }
            });

            if (type == PdfPageLayoutItemType.TEXT) {
                itemStyle.putObject("border", border -> {
                    for (String side : new String[] { "top", "right", "bottom", "left" }) {
                        String borderStyle = properties.get("border-" + side + "-style");
                        String borderColor = properties.get("border-" + side + "-color");
                        String borderWidth = properties.get("border-" + side + "-width");
                        if (!StringUtils.isBlank(borderStyle) && !borderStyle.equals("none") && !StringUtils.isBlank(borderWidth) && !borderWidth.equals("0pt")) {
                            border.putObject(side, borderSide -> {
                                borderSide.putString("style", borderStyle);
                                borderSide.putString("color", borderColor);
                                borderSide.putString("width", borderWidth);
                            });
                        }
                    }
                });
            }
        });

        if (type == PdfPageLayoutItemType.TEXT) {
            // This runs after the style object above has been filled, so this JSON still carries
            // height. The item's own map loses it, and later toXml or toJson calls will not
            // include it.
            properties.remove("height");

            String textImage = null;
            String fontFamily;
            // Without a font family no preview is attempted and textImage is written as null.
            if (StringUtils.isNotBlank(fontFamily = getProperty("font-family"))) {
                // A font not found in the registry still gets a preview, but it is rendered again
                // on every call and the text is tagged with the font name.
                boolean unknown = FontRegistry.getInstance().findFont(fontFamily) == null;
                try {
                    Style style = new Style(StyleType.NORMAL);
                    style.putProperty(PropertyType.COLOR, getProperty("color"));
                    style.putProperty(PropertyType.FONT_FAMILY, fontFamily);
                    style.putProperty(PropertyType.FONT_SIZE, getProperty("font-size"));
                    // translate bold weight and italic style to font style
                    style.putProperty(PropertyType.FONT_STYLE, AppUtils.fontStyles.toFontStyle(getProperty("font-style"), getProperty("font-weight")));
                    style.putProperty(PropertyType.LINE_HEIGHT, getProperty("line-height"));
                    style.putProperty(PropertyType.TEXT_ALIGN, getProperty("text-align"));

                    String cacheFileName = null;
                    // only text items are previewed
                    if (type == PdfPageLayoutItemType.TEXT) {
                        // The cache name is the hash code of every property value followed by the
                        // content, so changing any value or the text gives a new file name. Height
                        // was removed above, so it does not affect the name.
                        StringBuilder str = new StringBuilder();
                        properties.values().forEach(str::append);
                        str.append(content);
                        cacheFileName = Integer.toString(str.toString().hashCode());    // use hashcode as cache file name
                    }

                    // Renders only when the font is unknown or no PNG with this name exists yet in
                    // the theme preview directory; otherwise the existing file is reused.
                    if (unknown || !new File(Preference.THEME_PREVIEW_DIR.getDirectory(), cacheFileName + ".png").exists()) {
                        String text = content;
                        if (unknown) {
                            text += " (UnknownFont - " + fontFamily + ")";
                        }
                        PreviewPanel preview = new PreviewPanel(text, style);
                        // The preview is laid out at the item's width converted to points and
                        // given the cache name.
                        preview.renderToImage(UnitConverter.toPoints(getProperty("width")), cacheFileName);
                    }
                    // Only the path naming the PNG goes into the JSON, as textImage.
                    textImage = "/r/pdf_page_layout/get_preview_text_image/" + cacheFileName + ".png";
                } catch (Exception ex) {
                    // A failure here is logged and leaves textImage null, so toJson still returns
                    // the rest of the item.
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
            item.putString("textImage", textImage);
        }

        return item;
    }
}
