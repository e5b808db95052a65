/*
 * Renders a preview image for one theme style and returns an HTML img tag pointing at it. The
 * style tree is first put into the theme. A PDF document builder with a 600 by 800 page area and a
 * style cache built from the theme then supplies the styles the preview panel reads. The style's
 * type picks the panel class, with user styles mapped to a built-in type first. The panel is
 * rendered to a file whose name goes into the tag, and the document layout is closed whether or
 * not rendering succeeds.
 */
package com.zensario.pdf.preview;

import com.zensario.theme.Style;
import com.zensario.theme.StyleType;

/**
 * PreviewBuilder build preview image for specific style.
 */
public class PreviewBuilder {
    public static StringBuilder build(final com.zensario.theme.Theme theme, final Style style) {
        theme.putStyleTree(style);

        final com.zensario.pdf.PdfDocumentBuilder documentBuilder;
        documentBuilder = new com.zensario.pdf.PdfDocumentBuilder(new com.zensario.pdf.PageArea(600.0F, 800.0F, 30.0F, 30.0F, 30.0F, 30.0F));
        documentBuilder.addElement(com.zensario.pdf.style.StyleCache.create(documentBuilder, theme));
        final StringBuilder result;
        result = new StringBuilder();

        final ThemePreviewPanel preview;
        StyleType styleType;
        styleType = style.getType();
        // A user style is previewed as the type UserStyleTypes returns for its name.
        if (styleType == StyleType.USER_STYLE) {
            styleType = com.zensario.theme.UserStyleTypes.typeOf(style.getName());
        }
        // The checks run in order: box label, then any character type, then admonitions and box,
        // then the switch. The first match wins, so a type that passes two tests gets the earlier
        // panel.
        if (styleType == StyleType.BOX_LABEL) {
            preview = new LabelBlock("box", theme.getLocale());
        } else if (styleType.isCharacter()) {
            preview = new CharacterStyleBlock(style);
        } else if (styleType.isAdmonition() || styleType == StyleType.BOX) {
            preview = new LabelBlock(style.getName(), theme.getLocale());
        } else {
            switch (styleType) {
            case TOC:
                preview = new TableOfContentsPreview();
                break;
            case BLANK_PAGE:
                preview = new BlankPageBlock();
                break;
            case COMMAND:
                // Command, epigraph, blockquote, pre, code and headline reuse LabelBlock with
                // fixed sample content. Code and headline keep the style's own name, while the
                // others use a fixed name.
                preview = new LabelBlock("command", com.zensario.theme.html.LocalizedPoemText.getJavaProcessCommand());
                break;
            case EPIGRAPH:
                preview = new LabelBlock("epigraph", com.zensario.theme.html.LocalizedPoemText.getVerseTwo(theme.getLocale()));
                break;
            case BLOCKQUOTE:
                preview = new LabelBlock("blockquote", com.zensario.theme.html.LocalizedPoemText.getVerseTwo(theme.getLocale()));
                break;
            case PRE:
                preview = new LabelBlock("pre", com.zensario.theme.html.LocalizedPoemText.getLinedVerse(theme.getLocale()));
                break;
            case CODE:
                preview = new LabelBlock(style.getName(), com.zensario.theme.html.LocalizedPoemText.getSampleSource());
                break;
            case HEADLINE:
                preview = new LabelBlock(style.getName(), com.zensario.theme.html.LocalizedPoemText.getTitle(theme.getLocale()));
                break;
            case NORMAL:
                preview = new ThemePreviewPanel(style.getName());
                break;
            case GENERAL:
                preview = new GeneralBlock();
                break;
            case HEADING:
                preview = new HeadingBlock();
                break;
            case STEP1:
                preview = new StepBlock();
                break;
            case CALLOUT_LIST:
                preview = new CalloutListBlock();
                break;
            case ORDERED_LIST:
                preview = new OrderedListBlock();
                break;
            case UNORDERED_LIST:
                preview = new UnorderedListPreview();
                break;
            case DEFINITION_LIST:
                preview = new DefinitionListBlock(style.getName());
                break;
            case IMAGE:
                preview = new ImageBlock();
                break;
            case TABLE:
                preview = new BrowserTablePreview(style.getName());
                break;
            case INDEX:
                preview = new IndexBlock();
                break;
            case FOOTNOTE:
                preview = new FootnoteBlock();
                break;
            case SPACE:
                preview = new SpaceBlock();
                break;
            case HORIZONTAL_LINE:
                preview = new HorizontalLineBlock();
                break;
            default:
                // The fallback names the panel after style.getType() lowercased, not after the
                // resolved type, so a user style that lands here is named after USER_STYLE.
                preview = new ThemePreviewPanel(style.getType().toString().toLowerCase());
            }
        }
        try {
            // The panel needs the document builder and the locale before renderPreviewFile runs.
            preview.styles = documentBuilder;
            preview.setLocale(theme.getLocale());
            final String fileName;
            fileName = preview.renderPreviewFile();
            result.append("<img src='/r/theme/get_preview_image/").append(fileName).append("'/>");
        } finally {
            // Closing in finally releases the layout even when rendering throws.
            documentBuilder.getLayout().close();
        }
        return result;
    }
}
