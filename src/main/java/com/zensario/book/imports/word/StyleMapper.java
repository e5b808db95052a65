/*
 * Builds lookup tables from a Word styles part that translate style ids into the importer's own
 * block and inline style names. A paragraph style is named by its built-in Word name or by a
 * custom tag in parentheses. Failing both, its font, border, bold setting or list numbering
 * decides, and a style based on an already mapped style takes over that mapping. Character styles
 * map to strong, em, a custom tag or whatever the optional StyleResolver returns. All work happens
 * in the constructor, and the getters only read the finished tables.
 */
package com.zensario.book.imports.word;

import com.zensario.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class StyleMapper {

    /**
     * Paragraph style id to block name; ids with no entry read as 'normal'.
     */
    private final Map<String, String> paragraphStyles = new HashMap<>();
    private final Map<String, String> characterStyles = new HashMap<>();
    /**
     * Ids of tagged paragraph styles whose name ends in 'indented'.
     */
    private final Set<String> indentedStyles = new HashSet<>();
    private NumberingReader numbering;
    private StyleResolver customResolver;

    StyleMapper(File styleFile, NumberingReader numbering, StyleResolver customResolver) {
        // With no styles file, every table stays empty, so every paragraph reads as 'normal' and
        // no character style is known.
        if (!styleFile.exists()) {
            return;
        }
        this.numbering = numbering;
        this.customResolver = customResolver;

        try (InputStream in = Files.newInputStream(styleFile.toPath())) {
            Document doc = AppUtils.pageHelper.parse(in);
            NodeList styleList = doc.getElementsByTagName("w:style");
            for (int i = 0; i < styleList.getLength(); i++) {
                Element style = (Element) styleList.item(i);
                String type = style.getAttribute("w:type");
                if ("paragraph".equals(type)) {
                    String styleId = style.getAttribute("w:styleId");
                    NodeList basedOnList = style.getElementsByTagName("w:basedOn");
                    String basedOnVal = basedOnList.getLength() == 0 ? null : ((Element) basedOnList.item(0)).getAttribute("w:val");
                    // A basedOn value starting with 'a' is ignored, and the style is mapped from
                    // its own name instead.
                    if (basedOnVal != null && basedOnVal.startsWith("a")) {
                        basedOnVal = null;
                    }

                    // The table is filled in document order, so inheritance works only if the base
                    // style appears earlier; a later or unmapped base falls through to the name
                    // rules.
                    if (basedOnVal != null && paragraphStyles.containsKey(basedOnVal)) {
                        paragraphStyles.put(styleId, paragraphStyles.get(basedOnVal)); // inherit style
                    } else {
                        switch (getStyleName(style)) {
                            case "heading 1":
                                paragraphStyles.put(styleId, "heading1");
                                break;
                            case "heading 2":
                                paragraphStyles.put(styleId, "heading2");
                                break;
                            case "heading 3":
                                paragraphStyles.put(styleId, "heading3");
                                break;
                            case "heading 4":
                                paragraphStyles.put(styleId, "heading4");
                                break;
                            case "heading 5":
                                paragraphStyles.put(styleId, "heading5");
                                break;
                            case "List Paragraph":
                                paragraphStyles.put(styleId, "list");
                                break;
                            case "Quote":
                            case "Intense Quote":
                                paragraphStyles.put(styleId, "blockquote");
                                break;
                            case "Normal":
                                paragraphStyles.put(styleId, "normal");
                                break;
                            default:
                                // check for custom style tag "some style name(tag)"
                                String styleName;
                                // For example 'Code Listing(code)' maps to 'code', and 'Note(note)
                                // indented' is also marked indented; the name itself must end with
                                // that word, so 'Note indented(note)' is not marked.
                                if ((styleName = parseStyleTag(getStyleName(style))) != null) {
                                    paragraphStyles.put(styleId, styleName);
                                    if (getStyleName(style).endsWith("indented")) {
                                        indentedStyles.add(styleId);
                                    }

                                } else {
                                    // Without a tag, formatting decides in this order: a Courier
                                    // New or Consolas ascii font gives 'code', any paragraph
                                    // border 'note', bold 'headline', and a numbering id '#' for
                                    // ordered or '*' for unordered lists; a style matching none
                                    // gets no entry.
                                    String font = AppUtils.pageHelper.firstAttribute(style.getElementsByTagName("w:rFonts"), "w:ascii");
                                    if ("Courier New".equals(font) || "Consolas".equals(font)) {
                                        paragraphStyles.put(styleId, "code");

                                    } else if (style.getElementsByTagName("w:pBdr").getLength() > 0) {
                                        paragraphStyles.put(styleId, "note");

                                    } else if (style.getElementsByTagName("w:b").getLength() > 0) {
                                        paragraphStyles.put(styleId, "headline");

                                    } else if (this.numbering != null) {
                                        NodeList numIdList = style.getElementsByTagName("w:numId");
                                        if (numIdList.getLength() > 0) {
                                            String numId = ((Element) numIdList.item(0)).getAttribute("w:val");
                                            String listType = this.numbering.isOrderedList(numId) ? "#" : "*";
                                            paragraphStyles.put(styleId, listType);
                                        }
                                    }
                                }
                        }
                    }
                } else if ("character".equals(type)) {
                    String styleId = style.getAttribute("w:styleId");
                    // The first definition of a character style id wins and any repeat is skipped.
                    if (!characterStyles.containsKey(styleId)) {
                        String styleName = getStyleName(style);
                        if ("strong".equalsIgnoreCase(styleName)) {
                            characterStyles.put(styleId, "strong");
                        } else if ("emphasis".equalsIgnoreCase(styleName)) {
                            characterStyles.put(styleId, "em");

                        } else {
                            String customStyle;
                            if ((customStyle = parseStyleTag(styleName)) != null) {
                                characterStyles.put(styleId, customStyle);

                            } else if ((customStyle = this.customResolver != null ? this.customResolver.resolveTag(style) : null) != null) {
                                characterStyles.put(styleId, customStyle);
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Extracts a custom style tag from a Word style name.
     * Matches the pattern "anything(tag_name)" and returns "tag_name"
     * lower-cased, with some known tags translated,
     * or null if no tag is found.
     * <p>
     * Example: "my style(special_code)" → "special_code"
     *
     * @param name the Word style name to check
     * @return the extracted tag, or null
     */
    private static String parseStyleTag(String name) {
        // Takes the text between the first '(' and the next ')', so 'Title(Part_Title)' gives
        // 'part_title', which becomes 'part'. Unknown tags pass through lower-cased, and a '('
        // with no later ')' returns null.
        int start = name.indexOf("(");
        if (start != -1) {
            int end = name.indexOf(")", start);
            if (end != -1) {
                String result = name.substring(start + 1, end).toLowerCase();
                // translations of custom tags
                switch (result) {
                    case "part_title":
                        result = "part";
                        break;
                    case "appendix_title":
                        result = "appendix";
                        break;
                    case "front_matter_title":
                        result = "front_matter";
                        break;
                    case "back_matter_title":
                        result = "back_matter";
                        break;
                    case "inline_code":
                        result = "code";
                        break;
                    case "keyboard":
                        result = "kbd";
                        break;
                    case "delete":
                        result = "del";
                        break;
                }
                return result;
            }
        }
        return null;
    }

    private static String getStyleName(Element style) {
        // Expects the first child node of the style element to be its name element, whose w:val
        // holds the display name.
        Element name = (Element) style.getFirstChild();
        return name.getAttribute("w:val");
    }

    final String getParagraphStyle(String styleId) {
        return paragraphStyles.getOrDefault(styleId, "normal");
    }

    /**
     * Returns null for unmapped ids, unlike getParagraphStyle.
     */
    final String getCharacterStyle(String styleId) {
        return characterStyles.get(styleId);
    }

    final boolean isIndented(String styleId) {
        return indentedStyles.contains(styleId);
    }

}
