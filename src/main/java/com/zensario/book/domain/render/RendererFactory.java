/*
 * Chooses the renderer for a chapter element from its type string and attaches the element before
 * returning it. User style names resolve through UserStyleTypes; other names resolve as an
 * upper-cased StyleType constant. An if chain then picks the renderer class. Any unmatched type,
 * or any exception while resolving, falls back to ParagraphRenderer, so create never returns null.
 */
package com.zensario.book.domain.render;

import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;
import com.zensario.theme.UserStyleTypes;

public final class RendererFactory {

    public static BaseElement create(ChapterElement element) {
        BaseElement renderer;
        try {
            // A name such as ordered_list becomes ORDERED_LIST. A name with no matching constant
            // makes valueOf throw, which lands in the catch block.
            StyleType type = UserStyleTypes.isUserStyleName(element.getType())
                ? UserStyleTypes.typeOf(element.getType())
                : StyleType.valueOf(element.getType().toUpperCase());
            // NORMAL is tested before the isHeading, isStep and isAdmonition predicates. The order
            // of the chain therefore decides which renderer a type gets when it could match more
            // than one test.
            if (StyleType.NORMAL == type) {
                renderer = new ParagraphRenderer();
            } else if (type.isHeading()) {
                renderer = new HeadingElement();
            } else if (StyleType.ORDERED_LIST == type) {
                renderer = new OrderedListRenderer();
            } else if (StyleType.UNORDERED_LIST == type) {
                renderer = new UnorderedListElement();
            } else if (StyleType.DEFINITION_LIST == type) {
                renderer = new DefinitionListRenderer();
            } else if (StyleType.CALLOUT_LIST == type) {
                renderer = new CalloutListRenderer();
            } else if (type.isStep()) {
                renderer = new StepElementWriter();
            } else if (StyleType.HEADLINE == type) {
                renderer = new ParagraphElement();
            } else if (StyleType.BLOCKQUOTE == type) {
                renderer = new BlockquoteRenderer();
            } else if (StyleType.EPIGRAPH == type) {
                renderer = new EpigraphRenderer();
            } else if (StyleType.PRE == type) {
                renderer = new PreformattedRenderer();
            } else if (StyleType.CODE == type) {
                renderer = new CodeRenderer();
            } else if (StyleType.COMMAND == type) {
                renderer = new CommandRenderer();
            } else if (StyleType.TABLE == type) {
                renderer = new TableElement();
            } else if (StyleType.IMAGE == type) {
                renderer = new ImageRenderer();
            } else if (type.isAdmonition()) {
                renderer = new AdmonitionRenderer();
            } else if (StyleType.PAGE_BREAK == type) {
                renderer = new PageBreakRenderer();
            } else if (StyleType.BLANK_PAGE == type) {
                // Blank pages, box start and end, float clears, the table of contents and the
                // lists of figures, tables and codes all share StyleLabelRenderer, which receives
                // the type itself.
                renderer = new StyleLabelRenderer(type);
            } else if (StyleType.SPACE == type) {
                renderer = new SpaceElementWriter();
            } else if (StyleType.HORIZONTAL_LINE == type) {
                renderer = new HorizontalRuleElement();
            } else if (StyleType.BOX_START == type || StyleType.BOX_END == type) {
                renderer = new StyleLabelRenderer(type);
            } else if (StyleType.CLEAR_FLOAT == type) {
                renderer = new StyleLabelRenderer(type);
            } else if (StyleType.INCLUDE == type) {
                renderer = new ChapterIncludeRenderer();
            } else if (StyleType.TOC == type) {
                renderer = new StyleLabelRenderer(type);
            } else if (StyleType.LIST_OF_FIGURES == type) {
                renderer = new StyleLabelRenderer(type);
            } else if (StyleType.LIST_OF_TABLES == type) {
                renderer = new StyleLabelRenderer(type);
            } else if (StyleType.LIST_OF_CODES == type) {
                renderer = new StyleLabelRenderer(type);
            } else if (StyleType.GLOSSARY == type) {
                renderer = new GlossaryList();
            } else if (StyleType.ABBREVIATION == type) {
                renderer = new DefinitionListElement();
            } else if (StyleType.INDEX == type) {
                renderer = new IndexRenderer();
            } else if (StyleType.LAYOUT_PAGE == type) {
                renderer = new LayoutPageRenderer();
            } else if (StyleType.SINGLE_DESIGN_PAGE == type) {
                renderer = new WordLayoutWriter();
            } else if (StyleType.INLINE_SEE_ALSO == type) {
                renderer = new InlineSeeAlsoRenderer();
            } else if (StyleType.JAVASCRIPT_MODULE == type) {
                renderer = new JavascriptModuleRenderer();
            } else if (StyleType.WEB_PAGE == type) {
                renderer = new WebPageElement();
            } else if (StyleType.PROOFREADING == type) {
                renderer = new ProofreadingRenderer();
            } else {
                renderer = null;
            }
            // Types the chain does not match end here and are rendered as paragraphs.
            if (renderer == null) {
                renderer = new ParagraphRenderer();
            }
        } catch (Exception e) {
            // Any exception during type resolution or renderer construction gives a paragraph
            // renderer.
            renderer = new ParagraphRenderer();
        }
        // The element is attached only after the choice is made, so renderer constructors cannot
        // read it.
        renderer.setElement(element);
        return renderer;
    }
}
