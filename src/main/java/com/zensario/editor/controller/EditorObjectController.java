/*
 * Builds and edits object-style chapter elements, such as spacers, tables of contents, boxes,
 * index entries and includes, through the two hooks overridden from EditorBaseController.
 * insertBetween creates a new element from the request and records it in a CreateCommand.
 * updateElement rewrites an existing element and records it in a MultiUpdateCommand. Both send the
 * request values through applyStyleConfig, which maps each style to its own config keys and
 * content.
 */
package com.zensario.editor.controller;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.history.CreateCommand;
import com.zensario.book.editor.history.MultiUpdateCommand;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;

import org.apache.commons.lang3.StringUtils;

/**
 * オブジェクトを挿入するコントローラー。
 */
public class EditorObjectController extends EditorBaseController {
    @Override
    protected final ChapterElement insertBetween(CreateCommand command, Chapter chapter,
                                                 String previousId, String nextId,
                                                 JsonObject content, StringBuilder output) {
        ChapterElement result = new ChapterElement();
        // applyStyleConfig reads getStyleType(), so the type from objectType is set first.
        result.setType(content.getString("objectType"));
        result.setChapter(chapter);
        applyStyleConfig(result, content);

        result.recordChange(previousId, nextId, false);
        command.addElement(result);

        // A box start gets a matching BOX_END element linked between the start's id and the
        // original nextId, so the two sit side by side. Both HTML fragments are written to output
        // and null is returned. Any other style instead returns the element and writes nothing to
        // output.
        if (result.getStyleType() == StyleType.BOX_START) {
            ChapterElement element = new ChapterElement();
            element.setStyleType(StyleType.BOX_END);
            element.setChapter(chapter);
            element.recordChange(result.getId(), nextId, false);
            command.addElement(element);
            output.append(RendererFactory.create(result).toEditHtml());
            output.append(RendererFactory.create(element).toEditHtml());
        } else {
            return result;
        }
        return null;
    }

    @Override
    protected final ChapterElement updateElement(MultiUpdateCommand command,
                                                 ChapterElement element, JsonObject content, StringBuilder output) {
        // Changing the type can change the style, so the config is rebuilt for the new style
        // before saving. The saved element is then recorded for redo.
        element.setType(content.getString("objectType"));
        applyStyleConfig(element, content);
        element.save();
        command.addRedoElement(element);
        return element;
    }

    /**
     * Copies the request fields for the element's style into its config and content. Keys
     * belonging to other styles are not removed here, so values left over from an earlier style
     * stay in config. Content, by contrast, is cleared for every style except the five listed in
     * the check after the switch.
     */
    private static void applyStyleConfig(ChapterElement element, JsonObject content) {
        StyleType styleType = element.getStyleType();
        JsonObject config = element.getConfigObject();
        switch (styleType) {
            case SPACE:
                config.putInt("space_height", content.getInt("spaceHeight"));
                break;
            case TOC:
                config.putString("toc_level", content.getString("tocLevel"));
                break;
            case BOX_START:
                config.putString("label", content.getString("label"));
                break;
            case INDEX:
                config.putString("index_sort", content.getString("indexSort"));
                // Index content is two marked sections, and blank parts are left out while both
                // markers are always written. For example, see "Java" with a blank seeAlso gives
                // "#see\nJava\n#see_also\n".
                StringBuilder builder = new StringBuilder();
                builder.append("#see\n");
                String see = content.getString("see");
                if (StringUtils.isNotBlank(see)) {
                    builder.append(see);
                }
                builder.append("\n#see_also\n");
                String seeAlso = content.getString("seeAlso");
                if (StringUtils.isNotBlank(seeAlso)) {
                    builder.append(seeAlso);
                }
                element.setContent(builder.toString());
                break;
            case ABBREVIATION:
                config.putString("abbreviation", content.getString("abbreviation"));
                break;
            case GLOSSARY:
                config.putString("glossary", content.getString("glossary"));
                break;
            case WEB_PAGE:
                config.putString("webPage", content.getString("webPage"));
                break;
            case INCLUDE:
                element.setContent(content.getString("elementToInclude"));
                config.putString("heading_adjustment", content.getString("headingAdjustment"));
                config.putString("description", content.getString("description"));
                break;
            case INLINE_SEE_ALSO:
                element.setContent(content.getString("inlineSeeAlso"));
                break;
            case JAVASCRIPT_MODULE:
                element.setContent(content.getString("javascriptModule"));
                config.putString("alternativeUrl", content.getString("alternativeUrl"));
                break;
            default:
                break;
        }
        // This check runs after the switch, so content set there for INDEX, INCLUDE,
        // INLINE_SEE_ALSO and JAVASCRIPT_MODULE survives. SINGLE_DESIGN_PAGE keeps whatever
        // content it already had.
        if (styleType != StyleType.SINGLE_DESIGN_PAGE
                && styleType != StyleType.INDEX
                && styleType != StyleType.INCLUDE
                && styleType != StyleType.INLINE_SEE_ALSO
                && styleType != StyleType.JAVASCRIPT_MODULE) {
            // 内容を使わないスタイルでは、残っている中身を削除する。
            element.setContent(null);
        }
        if (styleType == StyleType.LAYOUT_PAGE) {
            config.putString("layout_page", content.getString("layoutPage"));
        } else if (styleType == StyleType.SINGLE_DESIGN_PAGE) {
            config.putString("description", content.getString("description"));
        }
        // The modified config is stored back only here, after every style-specific put.
        element.setConfigObject(config);
    }
}
