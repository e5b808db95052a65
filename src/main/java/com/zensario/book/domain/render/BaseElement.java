/*
 * Base renderer that turns one ChapterElement into markup for the editor view and for export
 * formats, and supplies hooks for Word and PDF output. A renderer is created empty, given its
 * element through setElement, and then asked for toEditHtml or render. Both of these call
 * applyCssMarginTop first and keep its result in the shared style field. toEditHtml wraps the
 * content in a ui-element together with footnote texts, labels and badges. render writes the
 * container tag, turns inline cite/span footnotes into numbered links through the current
 * NumberingContext, and passes the result through HtmlLinkRewriter. Subclasses change the output
 * by overriding writeContent, writeBody, elementClass or the PDF and Word methods, or by setting
 * the tag names.
 */
package com.zensario.book.domain.render;

import com.zensario.api.domain.Label;
import com.zensario.api.domain.LabelManager;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.code.Language;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Footnote;
import com.zensario.book.domain.LayoutStyle;
import com.zensario.book.domain.RenumberedListCheck;
import com.zensario.book.domain.SectionView;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.IndentType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;
import com.zensario.word.writer.WordWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-instance render state. The element must be set before any render method is called,
 * since each one uses it without a null check.
 */
public abstract class BaseElement {

    /**
     * The element being rendered; RendererFactory sets it right after construction.
     */
    private ChapterElement element;
    /**
     * Inner tag used only by toEditHtml, nested inside the ui-element wrapper.
     */
    private String tagName;
    /**
     * Outer tag written by render. When it is hr, render writes no closing tag and no labels.
     */
    private String containerTag;
    /**
     * When true, writeContent turns each newline in the content into a br tag.
     */
    private final boolean convertNewlines;
    /**
     * Theme passed to the last render call, read back through getTheme.
     */
    private Theme theme;
    /**
     * Value of the data-mode attribute, written only in the edit view.
     */
    private String mode;
    /**
     * Inline style for the outer tag. applyCssMarginTop and setStyle both write it and nothing
     * clears it, so a value stays for later calls on the same instance.
     */
    private String style;
    /**
     * Value of the start attribute on the render container; only render writes it.
     */
    private String start;

    /**
     * Renderer using a plain div, with the same tag inside and outside and no newline conversion.
     */
    protected BaseElement() {
        this("div");
    }

    protected BaseElement(String tagName) {
        this(tagName, false);
    }

    /**
     * Uses one tag for both the edit view and exports.
     */
    protected BaseElement(String tagName, boolean convertNewlines) {
        this(tagName, tagName, convertNewlines);
    }

    protected BaseElement(String tagName, String containerTag) {
        this(tagName, containerTag, false);
    }

    private BaseElement(String tagName, String containerTag, boolean convertNewlines) {
        this.tagName = tagName;
        this.containerTag = containerTag;
        this.convertNewlines = convertNewlines;
    }

    protected final void setTagName(String tagName) {
        this.tagName = tagName;
    }

    protected final void setContainerTag(String containerTag) {
        this.containerTag = containerTag;
    }

    protected final void setStart(String start) {
        this.start = start;
    }

    public final ChapterElement getElement() {
        return element;
    }

    /**
     * Not final, unlike the other accessors, so subclasses may override it.
     */
    public void setElement(ChapterElement element) {
        this.element = element;
    }

    public final Theme getTheme() {
        return theme;
    }

    public final void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Builds the editor markup. It calls writeContent directly, not writeBody, so a subclass that
     * only overrides writeBody changes exports but not this view.
     */
    public final String toEditHtml() {
        applyCssMarginTop(ExportType.EDIT, element);

        String elemClass = new StringBuilder().append("element").append(' ')
            .append(elementClass(element, ExportType.EDIT)).toString();

        boolean omitCaption = element.getConfigBoolean("omit_caption", false);

        XmlWriter p;
        (p = new XmlWriter()).openTag("ui-element",
            "id", element.getId(),
            "class", elemClass,
            "data-version", element.getVersion(),
            "data-omit-caption", omitCaption ? "true" : null);
        // Headings get a collapse icon, titled with the label.collapse text, ahead of the content.
        if (element.isHeading()) {
            p.openTag("ui-icon",
                "class", "outline_item",
                "title", I18n.translate("label.collapse"));
            p.appendText("keyboard_arrow_down");
            p.openTag("/ui-icon");
        }
        p.openTag(tagName, "style", style, "data-mode", mode);
        writeContent(element, p);
        p.openTag("/" + tagName);

        String html = p.toString();
        // collect the texts of inline <cite><span>...</span></cite> footnotes
        List<String> footnotes = new ArrayList<>();
        int end;
        // Each match starts at the opening tags, and adding 12, their length, points at the
        // footnote text. For <cite><span>x</span></cite> at index 2, i becomes 14, end is 15 and
        // the text is x. The next search resumes at end, and an opening without a closing pair
        // stops the scan. The cite markup stays in the body; the texts are only copied.
        for (int i = html.indexOf("<cite><span>"); i != -1; i = html.indexOf("<cite><span>", end)) {
            end = html.indexOf("</span></cite>", i += 12);
            if (end == -1) break;
            footnotes.add(html.substring(i, end));
        }

        final StyleType styleType = element.getStyleType();
        // True when at least one badge below will be written. Each badge condition has to be
        // matched here, otherwise an element whose only content for this area is that badge gets
        // no footnote div. Proofreading elements never show export badges.
        boolean hasBadges = StringUtils.isNotBlank(element.getAlias())
            || element.isIndent()
            || RenumberedListCheck.isRenumberedList(element)
            || element.getConfigBoolean("ignore_step_indent", false)
            || ChapterElementHelper.getSectionView(element) != SectionView.NONE
            || ChapterElementHelper.getLayoutStyle(element) != LayoutStyle.NONE
            || (styleType != StyleType.PROOFREADING
            && (!element.isWebExportable()
            || !element.isPdfExportable()
            || !element.isRagExportable()))
            || (element.isImage()
            && (StringUtils.isNotBlank(element.getConfigString("image_float", null))
            || element.getConfigBoolean("prevent_image_resize", false)))
            || ((element.isCode() || element.isTable()) && element.getLanguage() != null)
            || StringUtils.isNotBlank(element.getConfigString("es_id", null));
        LabelManager labelManager = LabelManager.getInstance();
        List<Label> labels = labelManager.findLabelsOf(element);

        // The footnote div is written only when there is something to list in it.
        if (!footnotes.isEmpty() || hasBadges || !labels.isEmpty()) {
            p.openTag("div", "class", "footnote");
            if (!footnotes.isEmpty()) {
                p.openTag("ol");
                for (String footnote : footnotes) {
                    if (footnote != null) {
                        p.openTag("li").appendText(footnote.trim()).openTag("/li");
                    }
                }
                p.openTag("/ol");
            }
            if (hasBadges || !labels.isEmpty()) {
                p.openTag("ui-array");
                if (!labels.isEmpty()) {
                    // Labels come first in the array, before any badge.
                    labels.forEach(label -> p.appendText(label.toHtml()));
                }
                String alias;
                if (StringUtils.isNotBlank(alias = element.getAlias())) {
                    p.openTag("ui-badge");
                    p.openTag("ui-icon").appendText("link").openTag("/ui-icon");
                    p.appendText(alias);
                    p.openTag("/ui-badge");
                }
                String esId;
                // The badge path nests under the es_id: an item id is added only when an es_id is
                // present, and the element id only when an item id is present. So es_id a, item b
                // and element c give a/b/c, while a missing item also leaves out c.
                if (StringUtils.isNotBlank(esId = element.getConfigString("es_id", null))) {
                    String path = esId;
                    String esItemId;
                    if (StringUtils.isNotBlank(esItemId = element.getConfigString("es_item_id", null))) {
                        path += "/" + esItemId;
                        String esItemElementId;
                        if (StringUtils.isNotBlank(esItemElementId = element.getConfigString("es_element_id", null))) {
                            path += "/" + esItemElementId;
                        }
                    }
                    p.openTag("ui-badge");
                    p.openTag("ui-icon").appendText("api").openTag("/ui-icon");
                    p.appendText(path);
                    p.openTag("/ui-badge");
                }
                if (RenumberedListCheck.isRenumberedList(element)) {
                    p.openTag("ui-badge");
                    p.openTag("ui-icon").appendText("tag").openTag("/ui-icon");
                    p.appendI18n("label.renumbered");
                    p.openTag("/ui-badge");
                }
                if (element.isIndent()) {
                    p.openTag("ui-badge");
                    p.openTag("ui-icon").appendText("tag").openTag("/ui-icon");
                    p.appendI18n("label.indentation");
                    p.openTag("/ui-badge");
                }
                if (element.getConfigBoolean("ignore_step_indent", false)) {
                    p.openTag("ui-badge");
                    p.openTag("ui-icon").appendText("tag").openTag("/ui-icon");
                    p.appendI18n("label.ignore_step_indent");
                    p.openTag("/ui-badge");
                }
                SectionView sectionView;
                if ((sectionView = ChapterElementHelper.getSectionView(element)) != SectionView.NONE) {
                    p.openTag("ui-badge");
                    p.openTag("ui-icon").appendText("tag").openTag("/ui-icon");
                    p.appendI18n(sectionView.getName());
                    p.openTag("/ui-badge");
                }
                LayoutStyle layoutStyle;
                if ((layoutStyle = ChapterElementHelper.getLayoutStyle(element)) != LayoutStyle.NONE) {
                    p.openTag("ui-badge");
                    p.openTag("ui-icon").appendText("tag").openTag("/ui-icon");
                    p.appendI18n(layoutStyle.getName());
                    p.openTag("/ui-badge");
                }
                String float_;
                // The config value becomes part of the i18n key, so a value of left looks up
                // label.align_left.
                if (styleType == StyleType.IMAGE
                    && StringUtils.isNotBlank(float_ = element.getConfigString("image_float", null))) {
                    p.openTag("ui-badge");
                    p.openTag("ui-icon").appendText("tag").openTag("/ui-icon");
                    p.appendI18n("label.align_" + float_);
                    p.openTag("/ui-badge");
                }
                if (styleType == StyleType.IMAGE
                    && element.getConfigBoolean("prevent_image_resize", false)) {
                    p.openTag("ui-badge");
                    p.openTag("ui-icon").appendText("tag").openTag("/ui-icon");
                    p.appendI18n("label.prevent_image_resize");
                    p.openTag("/ui-badge");
                }
                Language language;
                if ((styleType == StyleType.CODE || styleType == StyleType.TABLE)
                    && (language = element.getLanguage()) != null) {
                    p.openTag("ui-badge");
                    p.openTag("ui-icon").appendText("tag").openTag("/ui-icon");
                    p.appendText(language.getName());
                    p.openTag("/ui-badge");
                }
                // Each export target the element is excluded from gets a struck-through badge.
                if (styleType != StyleType.PROOFREADING) {
                    if (!element.isWebExportable()) {
                        p.openTag("ui-badge", "class", "line-through").appendI18n("label.web").openTag("/ui-badge");
                    }
                    if (!element.isPdfExportable()) {
                        p.openTag("ui-badge", "class", "line-through").appendI18n("label.pdf").openTag("/ui-badge");
                    }
                    if (!element.isRagExportable()) {
                        p.openTag("ui-badge", "class", "line-through").appendI18n("label.rag").openTag("/ui-badge");
                    }
                }
                p.openTag("/ui-array");
            }
            p.openTag("/div");
        }
        p.openTag("/ui-element");

        // Link rewriting runs only when an href attribute is present; otherwise the markup is
        // returned as built.
        if ((html = p.toString()).indexOf("href=\"") == -1) {
            return html;
        }

        return new HtmlLinkRewriter(ExportType.EDIT, element.getId()).rewriteHtml(html);
    }

    /**
     * Sets style to a top margin in em taken from the css_margin_top config, e.g. 1.5 gives
     * margin-top: 1.5em !important;. Nothing changes when the preference is off, when the style
     * type does not support element styles or when the config is absent, so an earlier style is
     * kept.
     */
    protected void applyCssMarginTop(ExportType exportType, ChapterElement element) {
        if (!Preference.SUPPORT_ELEMENT_STYLE.isTrue()) {
            return;
        }

        final StyleType styleType = element.getStyleType();
        if (!styleType.isSupportElementStyle()) {
            return;
        }
        String CSS_MARGIN_TOP = element.getConfigString("css_margin_top", null);
        if (CSS_MARGIN_TOP != null) {
            this.style = new StringBuilder()
                .append("margin-top: ")
                .append(CSS_MARGIN_TOP)
                .append("em !important;").toString();
        }
    }

    protected final void setStyle(String style) {
        this.style = style;
    }

    /**
     * Writes the content as given. When convertNewlines is set, each newline becomes <br/>, and
     * the content must then not be null, since replace is called on it.
     */
    protected void writeContent(ChapterElement le, XmlWriter p) {
        String content = le.getContent();
        if (convertNewlines) {
            content = content.replace("\n", "<br/>");
        }
        p.appendText(content);
    }

    /**
     * Renders the element for an export. The theme is stored before writeBody runs, so subclasses
     * can read it through getTheme.
     */
    public String render(Theme theme, ExportType type) {
        applyCssMarginTop(type, element);

        this.theme = theme;

        final String elemClass = new StringBuilder().append("element").append(' ')
            .append(elementClass(element, type)).toString();

        NumberingContext numbers = NumberingContext.currentContext();
        StringBuilder classNames = new StringBuilder();
        classNames.append(elemClass);

        // While the current STEP1 counter is non-zero, elements that are neither headings nor
        // steps get the step1_indent class.
        if (!element.isHeading() && !element.isStep() && numbers.getCounter(StyleType.STEP1) != 0) {
            classNames.append(" step1_indent");
        }

        String id;
        // The id depends on the format. HTML-based exports use the context id, EPUB prefixes it
        // with r_ (so abc becomes r_abc) and other formats use the plain element id. The HTML
        // check comes first.
        if (type.isHtmlBased()) {
            id = element.getContextId();
        } else if (type == ExportType.EPUB) {
            id = "r_" + element.getContextId();
        } else {
            id = element.getId();
        }

        XmlWriter p;
        (p = new XmlWriter()).openTag(containerTag,
            "id", id,
            "class", classNames.toString(),
            "style", style,
            "start", start,
            "data-element-id", element.getOriginalId());
        // writeBody is the hook subclasses override; by default it writes the content.
        writeBody(element, p);

        // An hr container is left unclosed and gets no labels.
        if (!"hr".equals(containerTag)) {
            // Labels appear only in web exports of non-table elements, and only public ones.
            if (type.isWeb() && !element.isTable()) {
                LabelManager labelManager = LabelManager.getInstance();
                List<Label> labels = labelManager.findLabelsOf(element)
                    .stream()
                    .filter(Label::isPublic)
                    .collect(Collectors.toList());
                if (!labels.isEmpty()) {
                    p.openTag("ui-labels");
                    labels.forEach(label -> p.appendText(label.toHtml()));
                    p.openTag("/ui-labels");
                }
            }
            p.openTag("/" + containerTag);
        }

        String html;
        int index;
        // Without inline footnotes, the markup goes straight to link rewriting.
        if ((index = (html = p.toString()).indexOf("<cite><span>")) == -1) {
            return new HtmlLinkRewriter(type, element.getId())
                .rewriteHtml(html);
        }

        // replace inline <cite><span>...</span></cite> footnotes with numbered references
        StringBuilder buf = new StringBuilder();

        int start = 0;
        do {
            buf.append(html, start, index);
            // Skip the 12 characters of <cite><span> to reach the footnote text.
            int contentStart = index + 12;
            int end = html.indexOf("</span></cite>", contentStart);
            if (end == -1) {
                break;
            }
            String content = html.substring(contentStart, end);
            // The text is registered in the current NumberingContext under the element id, which
            // returns the footnote whose id and text fill the reference. With id 3, the anchor is
            // footnote_3 and links to footnote_item_3.
            Footnote footnote = numbers.addEntry(element.getId(), content);
            buf.append(String.format("<a id=\"footnote_%1$d\" href=\"#footnote_item_%1$d\" data-id=\"%1$d\">"
                    + "<sup class=\"footnote\">%2$s</sup></a>",
                footnote.getId(), footnote.getText()));
            // Skip the 14 characters of </span></cite> so the next copy starts after the footnote.
            start = end + 14;
        } while ((index = html.indexOf("<cite><span>", start)) != -1);

        // Copy whatever follows the last footnote.
        if (start < html.length()) {
            buf.append(html.substring(start));
        }
        html = buf.toString();
        return new HtmlLinkRewriter(type, element.getId()).rewriteHtml(html);
    }

    /**
     * Builds the class list. HTML-based exports get only the element type plus the indent classes.
     * Other formats also add renumbered, exclude and ignore_step_indent, so a normal element
     * excluded from web and rag gives normal exclude_web_rag. EPUB never gets the exclude class.
     */
    protected String elementClass(ChapterElement element, ExportType type) {
        String classes;
        if (type.isHtmlBased()) {
            classes = element.getType();
        } else {
            classes = element.getType();

            if (element.getConfigBoolean("renumbered", false)) {
                classes += " renumbered";
            }

            // The exclusion class joins every excluded target with underscores into a single class
            // name.
            if (type != ExportType.EPUB
                && (!element.isWebExportable() || !element.isPdfExportable() || !element.isRagExportable())) {
                classes += " exclude";
                List<String> params = new ArrayList<>();
                if (!element.isWebExportable()) {
                    params.add("web");
                }
                if (!element.isPdfExportable()) {
                    params.add("pdf");
                }
                if (!element.isRagExportable()) {
                    params.add("rag");
                }
                classes += "_" + StringUtils.join(params, "_");
            }

            // Only the exact string true adds this class.
            if ("true".equals(element.getConfigString("ignore_step_indent", null))) {
                classes += " ignore_step_indent";
            }
        }

        if (element.isIndent()) {
            classes += " indent";
            IndentType indent;
            // The edit view gets the bare indent class; other types also add the context's indent
            // type class when one is set.
            if (type != ExportType.EDIT && (indent = NumberingContext.currentContext().getIndentType()) != null) {
                classes += " " + indent.getClassName();
            }
        }
        return classes;
    }

    /**
     * Hook for the body written by render; the default writes the plain content.
     */
    protected void writeBody(ChapterElement element, XmlWriter p) {
        writeContent(element, p);
    }

    /**
     * The element's text without markup and with entities decoded (an image gives its caption,
     * an object nothing), e.g. for text diffs.
     */
    public String toPlainText() {
        String text = element.getAnyText();
        // A null text gives an empty string.
        return text == null ? "" : TextMode.REMOVE_TAG.get(text, TextMode.TO_HTML);
    }

    /**
     * Element types that do not override this add nothing to PDF output.
     */
    public List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
        return Collections.emptyList();
    }

    public void writeWordContent(WordWriter writer) {
        final StyleType styleType;
        final ChapterElement element = this.element;
        // User styles also pass the element's type string to the writer.
        if ((styleType = element.getStyleType()) == StyleType.USER_STYLE) {
            writer.writeElement(styleType, element.getType(), element.getContent(), element.isIndent());
        } else {
            writer.writeElement(styleType, element.getContent(), element.isIndent());
        }
    }

    /**
     * Returns the formatted section number from the theme style of the given type. It returns an
     * empty string when there is no theme, or for a level-one heading that is excluded from
     * numbering.
     */
    final String themeCss(Theme theme, StyleType styleType) {
        if (theme == null) {
            return "";
        }
        if (styleType == StyleType.HEADING1) {
            if (element.isExcludedFromNumbering()) {
                return "";
            }
        }
        Style style = theme.getStyleByType(styleType);
        return new SectionNumber(style).formatNumber();
    }
}
