/*
 * Chapter elements are the stored blocks of a chapter: paragraphs, headings, lists, code, tables,
 * images and embedded objects. Each is a linked model with a type string, markup content, an
 * optional alias and a config map. The type string drives the is* predicates, getStyleType,
 * content normalization, caption detection and the export checks. Web, PDF and Word output is
 * passed to the renderer that RendererFactory picks for the element. save and delete keep
 * ChapterAliasRegistrar in step with the alias, using the change flags that setAlias records.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.code.Language;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.ChapterAliasRegistrar;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.LinkedModel;
import com.zensario.model.ModelRef;
import com.zensario.model.Unversioned;
import com.zensario.model.annotation.OnInsert;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.UserStyleType;
import com.zensario.theme.UserStyleTypes;
import com.zensario.word.writer.WordWriter;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@ModelRef(model = Chapter.class)
@OnInsert(handler = ChapterElementAfterCreate.class)
public class ChapterElement extends LinkedModel {

    private static final long serialVersionUID = -5378861698058227407L;
    /**
     * Raw style name as stored. getType and getStyleType read null as "normal", but the is*
     * predicates compare this raw field, so isText does not count a null type as text.
     */
    private String type;
    @Unversioned
    private String content;
    /**
     * Optional key that, when non-blank, replaces the id as the context id; save and delete keep
     * it registered with ChapterAliasRegistrar.
     */
    private String alias;

    // Transient fields for tracking alias changes during save
    private transient String previousAlias;
    private transient boolean aliasModified;

    /**
     * Returns the ORIGINAL_ID config entry, which duplicate(chapter, true) fills with the source
     * element's id; falls back to this element's own id when the entry is absent.
     */
    public String getOriginalId() {
        String originalId;
        if ((originalId = getConfigString("ORIGINAL_ID", null)) == null) {
            return getId();
        } else {
            return originalId;
        }
    }

    public String getContextId() {
        // If an alias is defined, use the alias as contextId.
        return StringUtils.isNotBlank(this.alias) ? this.alias : getId();
    }

    public final boolean hasAlias() {
        return StringUtils.isNotBlank(this.alias);
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * Only a real change sets the modified flag, so setting the same value again keeps save from
     * touching the registry. previousAlias holds the value that the latest change replaced.
     */
    public final void setAlias(String alias) {
        if (!Objects.equals(this.alias, alias)) {
            this.previousAlias = this.alias;
            this.aliasModified = true;
        }
        this.alias = alias;
    }

    /**
     * Returns the alias only if it is registerable (not empty and not same as ORIGINAL_ID).
     * Returns null if alias should not be registered.
     */
    public String getRegisterableAlias() {
        if (StringUtils.isBlank(this.alias)) {
            return null;
        }
        // Don't register alias if it equals ORIGINAL_ID
        if (this.alias.equals(getConfigString("ORIGINAL_ID", null))) {
            return null;
        }
        return this.alias;
    }

    public String getType() {
        if (this.type == null) {
            return "normal";
        } else {
            return this.type;
        }
    }

    public final void setType(String type) {
        this.type = type;
    }

    /**
     * Stores the lower-cased string form of the constant, e.g. HEADING1 becomes "heading1";
     * getStyleType upper-cases it back for valueOf.
     */
    public final void setStyleType(StyleType type) {
        this.type = type.toString().toLowerCase();
    }

    public StyleType getStyleType() {
        if (type == null) {
            return StyleType.NORMAL;
        } else {
            if (UserStyleTypes.isUserStyleName(type)) {
                return StyleType.USER_STYLE;
            } else {
                // Any other name must match a StyleType constant once upper-cased, e.g. "table"
                // gives TABLE. A name that matches none makes valueOf throw
                // IllegalArgumentException.
                return StyleType.valueOf(type.toUpperCase());
            }
        }
    }

    /**
     * The element is tied to its chapter only by the id stored in R_CHAPTER_ID; getChapter looks
     * the chapter up from that id on each call.
     */
    public final void setChapter(Chapter chapter) {
        this.setAttribute("R_CHAPTER_ID", chapter.getId());
    }

    public String getContent() {
        return content;
    }

    public final void setContent(String content) {
        // Every "&nbsp;" entity becomes a plain space before storing; null and blank content are
        // stored unchanged.
        if (StringUtils.isNotBlank(content)) {
            content = content.replaceAll("(&nbsp;)", " ");
        }
        this.content = content;
    }

    /**
     * Gives no text for objects. Images give their caption config unless omit_caption is set.
     * Every other type gives its content.
     */
    public String getAnyText() {
        String text = null;
        if (isObject()) {
            text = null;
        } else if (isImage()) {
            if (!getConfigBoolean("omit_caption", false)) {
                text = getConfigString("caption", null);
            }
        } else {
            text = getContent();
            if (isTable()) {
                // With omit_caption set, the first <caption>...</caption> span is cut from a
                // table's content, e.g. "<table><caption>T</caption><tr>" becomes "<table><tr>".
                // An unclosed caption leaves the content unchanged.
                if (text != null && getConfigBoolean("omit_caption", false)) {
                    int beginIndex = text.indexOf("<caption>");
                    if (beginIndex != -1) {
                        int endIndex = text.indexOf("</caption>", beginIndex);
                        if (endIndex != -1) {
                            text = text.substring(0, beginIndex) + text.substring(endIndex + 10); // "</caption>".length()
                        }
                    }
                }
            }
        }
        return text;
    }

    public Chapter getChapter() {
        return Chapter.findById(getStringAttribute("R_CHAPTER_ID"));
    }

    public final String render(Theme theme) {
        return render(theme, ExportType.WEB);
    }

    /**
     * A new renderer is created on each call, chosen by RendererFactory for this element;
     * render(theme) is this call fixed to ExportType.WEB.
     */
    public final String render(Theme theme, ExportType type) {
        return RendererFactory.create(this).render(theme, type);
    }

    public final List<ContentComponent> toPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
        return RendererFactory.create(this).createPdfComponents(chapter, theme, styleCache);
    }

    public final void writeWord(WordWriter writer) {
        RendererFactory.create(this).writeWordContent(writer);
    }

    /**
     * Text-like types are the listed names plus any heading name, any white-space-reserved type
     * (which includes code and table), both list kinds and the admonition types that BookUtils
     * recognizes.
     */
    public boolean isText() {
        return "normal".equals(type) || isHeading()
                || "headline".equals(type) || isWhiteSpaceReserved()
                || "blockquote".equals(type) || "epigraph".equals(type)
                || isOrderedList() || isUnorderedList() || "definition_list".equals(type)
                || "callout_list".equals(type) || "step1".equals(type)
                || BookUtils.isAdmonitionType(type);
    }

    public boolean isHeading() {
        if (type != null) {
            return type.startsWith("heading");
        }
        return false;
    }

    public boolean isStep() {
        if (type != null) {
            return type.startsWith("step");
        }
        return false;
    }

    public boolean isCode() {
        return "code".equals(type);
    }

    public boolean isOrderedList() {
        return "ordered_list".equals(type);
    }

    public boolean isUnorderedList() {
        return "unordered_list".equals(type);
    }

    public boolean isImage() {
        return "image".equals(type);
    }

    public boolean isTable() {
        return "table".equals(type);
    }

    public boolean isObject() {
        return BookUtils.isObjectType(type);
    }

    /**
     * These types keep their line breaks and spacing through normalizeContent; the set includes
     * any name ending in "_pre".
     */
    public boolean isWhiteSpaceReserved() {
        if (type == null) {
            return false;
        }
        return "code".equals(type) || "command".equals(type)
                || "pre".equals(type) || type.endsWith("_pre")
                || "table".equals(type);
    }

    public final ChapterElement duplicate(Chapter chapter) {
        return duplicate(chapter, false);
    }

    /**
     * Builds a copy in the given chapter. This method calls no save on the copy, so the caller
     * must save it.
     */
    public final ChapterElement duplicate(Chapter chapter, boolean targetIfReference) {
        ChapterElement newElement = new ChapterElement();
        newElement.setAttribute("R_CHAPTER_ID", chapter.getId());
        ChapterElement refElement = null;

        // With targetIfReference, the source is first stamped with its own id as ORIGINAL_ID, and
        // only then is its config read. An image in "reference" mode is copied from the element
        // that ChapterElementHelper finds from its content, not from itself.
        if (targetIfReference) {
            // Store the original element id.
            this.setConfig("ORIGINAL_ID", this.getId());
            if (isImage()) {
                if ("reference".equals(getConfigString("mode", null))) {
                    refElement = ChapterElementHelper.findElement(this.content);
                }
            }
        }
        if (refElement != null) {
            // The type is assigned directly. Content still passes through setContent, so the copy
            // also has &nbsp; turned into spaces.
            newElement.type = refElement.getType();
            newElement.setContent(refElement.getContent());
            newElement.setConfigValue(refElement.getConfigValue());
        } else {
            newElement.type = this.type;
            newElement.setContent(this.content);
            newElement.setConfigValue(this.getConfigValue());
        }
        new DownloadLinkGranter(newElement).grantAccess();
        return newElement;
    }

    /**
     * The order of steps matters: the flags are read and cleared, the content is normalized, the
     * model is saved, and only then is the registry updated. For example, changing alias "intro"
     * to "setup" and saving removes "intro" and adds getRegisterableAlias, here "setup". That
     * value is null when the new alias is blank or equals ORIGINAL_ID.
     */
    @Override
    public boolean save() {
        // Capture the old alias before the change flags are reset
        String oldAlias = this.aliasModified ? this.previousAlias : null;
        boolean alias = this.aliasModified;

        this.previousAlias = null;
        this.aliasModified = false;
        normalizeContent();

        boolean result = super.save();

        // Re-register the alias after saving
        if (alias) {
            if (StringUtils.isNotBlank(oldAlias)) {
                ChapterAliasRegistrar.INSTANCE.removeKey(oldAlias);
            }
            ChapterAliasRegistrar.INSTANCE.addKey(getRegisterableAlias());
        }
        return result;
    }

    /**
     * The alias is unregistered only after super.delete returns; if delete throws, the key stays
     * registered.
     */
    @Override
    public void delete() {
        // Remember the alias so it can be unregistered after deleting
        String alias = this.alias;
        super.delete();
        if (StringUtils.isNotBlank(alias)) {
            ChapterAliasRegistrar.INSTANCE.removeKey(alias);
        }
    }

    /**
     * Images and object types are left as they are. Headings and headlines are made single-line
     * first, e.g. "Getting\nStarted" becomes "Getting Started". Then every type that does not
     * reserve white space has its spaces normalized by BookUtils.
     */
    public final void normalizeContent() {
        if (this.content != null) {
            if (!isImage() && !BookUtils.isObjectType(type)) {
                if (isHeading() || "headline".equals(type)) {
                    this.content = this.content.replace("\n", " ");
                }
                if (false == isWhiteSpaceReserved()) {
                    this.content = BookUtils.normalizeSpaces(this.content);
                }
            }
        }
    }

    /**
     * Web-family formats, EPUB and HTML follow isWebExportable, while PDF and WORD follow
     * isPdfExportable. A format that none of these checks matches is exportable.
     */
    public final boolean isExportableTo(ExportType format) {
        if (format.isWeb()) {
            // Do not export elements that are excluded for web (including proofreading)
            if (isWebExportable() == false) {
                return false;
            }
        }
        if (format == ExportType.PDF) {
            // Do not export elements that are excluded for PDF (including proofreading)
            if (isPdfExportable() == false) {
                return false;
            }
        }
        if (format == ExportType.EPUB) {
            if (isWebExportable() == false) {
                return false;
            }
        }
        if (format == ExportType.WORD) {
            if (isPdfExportable() == false) {
                return false;
            }
        }
        if (format == ExportType.HTML) {
            if (isWebExportable() == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * export_exclude is matched as a substring, so a value such as "web,pdf" keeps the element out
     * of both web and PDF output.
     */
    public final boolean isWebExportable() {
        // Exclude all proofreading elements regardless of whether export_exclude is set.
        if (StyleType.PROOFREADING.toString().equalsIgnoreCase(type)) {
            return false;
        }

        String excludeFor;
        if (!StringUtils.isBlank(excludeFor = getConfigString("export_exclude", null))) {
            if (excludeFor.contains("web")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as isWebExportable, but with the "pdf" marker; both PDF and WORD exports rely on
     * it.
     */
    public final boolean isPdfExportable() {
        // Exclude all proofreading elements regardless of whether export_exclude is set.
        if (StyleType.PROOFREADING.toString().equalsIgnoreCase(type)) {
            return false;
        }

        String excludeFor;
        if (!StringUtils.isBlank(excludeFor = getConfigString("export_exclude", null))) {
            if (excludeFor.contains("pdf")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the web and PDF checks, this one does not exclude proofreading elements; only an
     * export_exclude value containing "rag" does.
     */
    public boolean isRagExportable() {
        String excludeFor;
        if (!StringUtils.isBlank(excludeFor = getConfigString("export_exclude", null))) {
            if (excludeFor.contains("rag")) {
                return false;
            }
        }
        return true;
    }

    /**
     * User style names are shown by their UserStyleType name. Any other type is translated from
     * "label." plus the raw type, e.g. "label.code".
     */
    public String getTypeLabel() {
        if (UserStyleTypes.isUserStyleName(type)) {
            String key = UserStyleType.findByKey(type).getName();
            return key;
        } else {
            String key = "label." + type;
            return I18n.translate(key);
        }
    }

    public final boolean isIndent() {
        return getConfigBoolean("indent", false);
    }

    /**
     * The code_language value is upper-cased and must match a Language constant name. Returns null
     * when the entry is unset or blank.
     */
    public Language getLanguage() {
        String language;
        if (StringUtils.isNotBlank(language = getConfigString("code_language", null))) {
            return Language.valueOf(language.toUpperCase());
        }
        return null;
    }

    /**
     * Determines whether the element has a caption based on its style type.
     *
     * @return true if the element has a caption, false otherwise
     */
    public final boolean hasCaption() {
        final StyleType styleType = getStyleType();
        if (styleType == StyleType.IMAGE) {
            if (getConfigBoolean("omit_caption", false)) {
                return false;
            }
            String captionText = getConfigString("caption", null);
            return StringUtils.isNotBlank(captionText);
        } else if (styleType == StyleType.TABLE) {
            if (getConfigBoolean("omit_caption", false)) {
                return false;
            }

            String content = getContent();
            if (content == null) {
                return false;
            }

            int captionStart = content.indexOf("<caption>");
            if (captionStart == -1) {
                return false;
            }

            // The search for the closing tag starts after "<caption>", so "<caption> </caption>"
            // gives a blank caption and returns false.
            int captionEnd = content.indexOf("</caption>", captionStart + 9); // "<caption>".length()
            if (captionEnd == -1) {
                return false;
            }

            String captionText = content.substring(captionStart + 9, captionEnd);
            return StringUtils.isNotBlank(captionText);
        } else if (styleType == StyleType.CODE) {
            String content = getContent();
            if (content == null) {
                return false;
            }
            if (!content.startsWith("$r_title(")) {
                return false;
            }
            // The title runs from just after "$r_title(" to the first ")\n". For example,
            // "$r_title(Setup)\nls" gives endIndex 14 and the title "Setup".
            int endIndex = content.indexOf(")\n");
            if (endIndex <= 0) {
                return false;
            }
            String title = content.substring(0, endIndex).substring(9); // "$r_title(".length()
            return StringUtils.isNotBlank(title);
        } else {
            return false;
        }
    }

    public final boolean isExcludedFromNumbering() {
        return getConfigBoolean("exclude_from_numbering", false);
    }

    /**
     * MCP output carries only id, type and content, with the caption used as content for images.
     * Other modes add sectionView for level-1 headings (except in navigator mode) and
     * ignoreStepIndent only when it is true for supported block styles. Navigator mode also adds
     * contextId, the ChapterElementHelper text under REMOVE_A_MARK_CITE and MD, and
     * trimParentPrefix.
     */
    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        json.putString("type", getType());

        if (mode == JsonMode.MCP) {
            if (isImage()) {
                json.putString("content", getConfigString("caption", null));
            } else {
                json.putString("content", getContent());
            }
        } else {
            // Section view from heading1
            final StyleType paragraphStyle = getStyleType();
            if (paragraphStyle == StyleType.HEADING1 && mode != JsonMode.NAVIGATOR) {
                json.putString("sectionView", getConfigString("section_view", null));
            }
            // Step indent flag for supported block styles
            if (StyleConfigs.isBlockStyleSupported(paragraphStyle)) {
                if (getConfigBoolean("ignore_step_indent", false)) {
                    json.putBoolean("ignoreStepIndent", true);
                }
            }
            if (mode == JsonMode.NAVIGATOR) {
                json.putString("contextId", getContextId());
                json.putString("content", ChapterElementHelper.getElementText(this, TextMode.REMOVE_A_MARK_CITE, TextMode.MD));
                json.putBoolean("trimParentPrefix", getConfigBoolean("trim_parent_prefix", false));
            }
        }
        return json;
    }

    @Override
    public String toString() {
        return String.format("%s/%s", getId(), getContent());
    }

}
