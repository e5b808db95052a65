/*
 * Renders one image chapter element as XML markup, PDF components and Word content. The export
 * type is stored only by applyCssMarginTop, and renderCaption and renderImage read it, so that
 * call must come before writeBody or writeContent. An element in reference mode holds another
 * element's key as its content, and that element's image is rendered instead, possibly at an older
 * revision. Clip mode renders a video clip, and other mode renders an external URL or a viewer
 * link. Captions come from the element config and get the theme's numbering CSS in main and
 * appendix chapters.
 */
package com.zensario.book.domain.render;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Upload;
import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ExportType;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.FloatType;
import com.zensario.pdf.component.block.BlockContainer;
import com.zensario.pdf.component.floating.FloatingImage;
import com.zensario.pdf.component.text.Caption;
import com.zensario.pdf.component.text.CaptionType;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.CssProperty;
import com.zensario.theme.PropertyType;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;
import com.zensario.theme.numbering.ViewerLinkBase;
import com.zensario.video.domain.Clip;
import com.zensario.video.html.UISelectedClip;
import com.zensario.word.writer.WordWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class ImageRenderer extends BaseElement {

    /**
     * Assigned only in applyCssMarginTop and null until then; renderCaption and renderImage depend
     * on it.
     */
    private ExportType exportType;

    public ImageRenderer() {
        super("div");
    }

    @Override
    protected final void writeContent(ChapterElement element, XmlWriter writer) {
        renderCaption(element, writer, null);
        renderImage(element, writer);
    }

    @Override
    protected final void writeBody(ChapterElement element, XmlWriter writer) {
        Theme theme = getTheme();
        var captionSide = (theme == null ? new CssProperty(PropertyType.CAPTION_SIDE, "top") :
                theme.getStyleByType(StyleType.IMAGE).getProperty(PropertyType.CAPTION_SIDE));

        // Without a theme, or when the image style has no caption-side property, the caption goes
        // on top. A value that is neither top nor bottom writes no caption at all.
        if (captionSide == null || captionSide.isTop()) {
            renderCaption(element, writer, theme);
        }
        renderImage(element, writer);
        if (captionSide != null && captionSide.isBottom()) {
            renderCaption(element, writer, theme);
        }
    }

    private void renderCaption(ChapterElement element, XmlWriter writer, Theme theme) {
        String caption = element.getConfigString("caption", null);
        if (StringUtils.isNotBlank(caption)) {
            // Numbering CSS is prefixed only for HTML-based and EPUB exports in main or appendix
            // chapters. Theme is null when this is called from writeContent.
            if (exportType.isHtmlBased() || exportType == ExportType.EPUB) {
                Chapter chapter = NumberingContext.currentContext().getChapter();
                if (chapter.isMainChapter() || chapter.isAppendix()) {
                    caption = themeCss(theme, StyleType.IMAGE_CAPTION) + caption;
                }
            }

            String className = "caption";
            // omit_caption still writes the paragraph but adds an omit class, giving class
            // "caption omit".
            if (element.getConfigBoolean("omit_caption", false)) {
                className += " omit";
            }

            writer.openTag("p", "class", className)
                    .appendText(caption)
                    .openTag("/p");
        }
    }

    private void renderImage(ChapterElement element, XmlWriter writer) {
        String imageKey = element.getContent();

        // A missing mode matches none of the three checks and falls through to the ordinary
        // uploaded-image branch.
        ImageMode mode = new ImageMode(element.getConfigString("mode", null));
        if (mode.isReference()) {
            // The content holds the key of the referenced element; if that element no longer
            // exists, a caution block replaces the image.
            ChapterElement reference = ChapterElementHelper.findElementCached(imageKey);
            if (reference == null) {
                writer.openTag("div", "class", "content caution")
                        .appendText("REFERENCED_IMAGE_REMOVED")
                        .openTag("/div");
                return;
            }

            ImageMode refMode = new ImageMode(reference.getConfigString("mode", null));
            // References to references are refused here, so the recursive call below goes at most
            // one level deep.
            if (refMode.isReference()) {
                writer.openTag("div", "class", "content caution")
                        .appendText("REFERENCED_IMAGE_REFERENCE_NOT_ALLOWED")
                        .openTag("/div");
                return;
            }

            long timelineSequence = RequestContext.getSequence();
            if (timelineSequence == 0) { // when timeline sequence is 0, try _tag_time
                Object tagTime = element.getAttribute("_tag_time");
                if (tagTime != null) {
                    timelineSequence = (long) tagTime;
                }
            }

            // A nonzero sequence older than the reference's last update renders the revision at
            // that time. For example, sequence 1000 against update time 2000 picks the revision at
            // 1000.
            if (timelineSequence != 0 && timelineSequence < reference.getUpdateTimeInMillis()) {
                reference = (ChapterElement) reference.getRevisionAtTime(timelineSequence);
            }

            // The rendered element gets a combined id, so element a1 referencing b2 becomes a1_b2;
            // this id then feeds the image URL and links below.
            reference.setId(element.getId() + "_" + reference.getId());
            renderImage(reference, writer);

            // In the editor, a marker div records the source book, chapter and element key of the
            // reference.
            if (exportType == ExportType.EDIT) {
                Chapter refChapter = reference.getChapter();
                Model refBook = refChapter.getBook();
                writer.openTag("div", "data-book", refBook.getId(), "data-chapter", refChapter.getId(), "data-element", imageKey)
                        .openTag("/div");
            }

            return;
        }

        // Everything except figure exports and clips is wrapped in a content paragraph. The
        // closing check at the end uses the same condition, so the tags stay paired.
        if (ExportType.FIGURE != exportType && !mode.isClip()) {
            writer.openTag("p", "class", "content");
        }

        if (StringUtils.isNotBlank(imageKey)) {
            if (mode.isOther()) {
                // Any key starting with http, https included, is treated as an external URL and
                // used directly as src.
                if (imageKey.startsWith("http")) {
                    writer.openTag("img", "src", imageKey, "alt", ChapterElementHelper.getAltText(element), "loading", "lazy");
                } else if (NumberingContext.currentContext().isEpub()) {
                    ViewerLinkBase linkGenerator = NumberingContext.currentContext().getNumberingState();
                    String link = linkGenerator.getBaseUrl() + element.getId();

                    writer.openTag("a", "href", link)
                            .appendText(link)
                            .openTag("/a");
                } else {
                    // Outside EPUB, non-URL content in other mode is written as plain text.
                    writer.appendText(imageKey);
                }
            } else if (mode.isClip()) {
                if (NumberingContext.currentContext().isEpub()) {
                    ViewerLinkBase linkGenerator = NumberingContext.currentContext().getNumberingState();
                    String link = linkGenerator.getBaseUrl() + element.getId();

                    writer.openTag("a", "href", link)
                            .appendText(link)
                            .openTag("/a");
                } else {
                    // The content is the clip id; an id with no matching clip renders an error
                    // span instead.
                    Clip clip = ModelQueries.findById(Clip.class, imageKey);
                    if (clip != null) {
                        new UISelectedClip(clip, exportType)
                                .renderTo(writer);

                        if (ExportType.EDIT == exportType) {
                            writer.openTag("span", "data-clip-id", imageKey)
                                    .openTag("/span");
                        }
                    } else {
                        writer.openTag("span")
                                .appendText("ERROR_UNKNOWN_CLIP")
                                .openTag("/span");
                    }
                }
            } else {
                String src;
                int width = 0;
                int height = 0;

                if (imageKey.startsWith("http")) {
                    src = imageKey;
                } else {
                    // Content may hold the upload key on its first line followed by visual JSON;
                    // EPUB keeps only the first line for the image path.
                    if (exportType == ExportType.EPUB) {
                        imageKey = imageKey.split("\n")[0];
                        src = "/r/image/get/" + imageKey;
                    } else {
                        // Other exports fetch by element id with the version as query string, such
                        // as /r/book_image/get/e1?3, so a new version gives a new URL.
                        src = "/r/book_image/get/";
                        ResponseCache.disableCache(element.getId());
                        src += element.getId() + '?' + element.getVersion();
                    }

                    // Stored pixel dimensions; external URLs skip this and keep width and height
                    // at 0.
                    width = element.getIntAttribute("width");
                    height = element.getIntAttribute("height");

                    if (width > 0 && height > 0) {
                        int originalWidth = width;
                        // The editor caps width at 700 and scales height in proportion with
                        // integer division, so 1400x900 becomes 700x450.
                        if (exportType == ExportType.EDIT && originalWidth > 700) {
                            width = 700;
                            height = height * width / originalWidth;
                        }
                    }
                }

                String svg = null;

                // HTML and EPUB get a plain img. Other exports try an SVG overlay built from the
                // full content, whose lines after the first hold the visual JSON, and a null
                // result falls back to the img.
                if (exportType != ExportType.HTML && exportType != ExportType.EPUB) {
                    svg = new ReferenceSvgBuilder().toSvg(src, width, height, imageKey, element);
                }

                if (svg == null) {
                    // Zero dimensions are passed as null rather than "0".
                    writer.openTag("img", "src", src, "alt", ChapterElementHelper.getAltText(element),
                            "width", width == 0 ? null : Integer.toString(width),
                            "height", height == 0 ? null : Integer.toString(height),
                            "loading", "lazy"
                    );
                } else {
                    writer.appendText(svg);
                }
            }
        } else if (mode.isClip()) {
            writer.openNestedTags("span b")
                    .appendText("ERROR_UNKNOWN_CLIP")
                    .openNestedTags("/b /span");
        }

        if (ExportType.FIGURE != exportType && !mode.isClip()) {
            writer.openTag("/p");
        }
    }

    @Override
    protected final void applyCssMarginTop(ExportType exportType, ChapterElement beforeElement) {
        if (exportType == ExportType.EDIT) {
            String beforeMode = beforeElement.getConfigString("mode", null);

            if (!"other".equals(beforeMode)) {
                String beforeContent = beforeElement.getContent();
                if (StringUtils.isNotBlank(beforeContent)) {
                    beforeContent.startsWith("http");
                }
            }

            setMode(beforeElement.getConfigString("mode", null));
        }

        // Stores the export type read later by renderCaption and renderImage, so this must run
        // before them.
        this.exportType = exportType;
        super.applyCssMarginTop(exportType, beforeElement);
    }

    @Override
    protected final String elementClass(ChapterElement element, ExportType exportType) {
        String className = super.elementClass(element, exportType);

        // Float classes are left out in the editor; elsewhere image_float left adds to_left. A
        // print image adds has_print_image in every export.
        if (exportType != ExportType.EDIT) {
            String floatType = element.getConfigString("image_float", null);
            if (StringUtils.isNotBlank(floatType)) {
                className += " to_" + floatType;
            }
        }

        String printImage = element.getConfigString("print_image", null);
        if (StringUtils.isNotBlank(printImage)) {
            className += " has_print_image";
        }

        return className;
    }

    @Override
    public final List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
        ChapterElement element = getElement();
        String imageKey = element.getContent();
        List<ContentComponent> rtn = new ArrayList<>();

        // Blank content yields an empty list.
        if (StringUtils.isNotBlank(imageKey)) {
            FloatingImage image = createPdfImage(element);

            String caption = element.getConfigString("caption", null);
            // The caption is dropped when omitted or blank. Its text gets the theme numbering CSS
            // only in main or appendix chapters.
            Caption textWrap = element.getConfigBoolean("omit_caption", false) || StringUtils.isBlank(caption) ? null :
                    new Caption(element.getId(), element.getConfigString("included", null),
                            (chapter.isMainChapter() || chapter.isAppendix() ? themeCss(theme, StyleType.IMAGE_CAPTION) : "") + caption, CaptionType.IMAGE);

            if (image != null) {
                if (element.getConfigBoolean("prevent_image_resize", false)) {
                    image.setFullScale();
                }

                image.setTextWrap(textWrap);

                rtn.add(image);
            } else {
                BlockContainer notFound = new BlockContainer(StyleType.CAUTION, new Paragraph("REFERENCED_IMAGE_REMOVED", styleCache.getStyle("caution")));
                rtn.add(notFound);
            }
        }

        return rtn;
    }

    private FloatingImage createPdfImage(ChapterElement orgElement) {
        var element = orgElement;
        var imageKey = element.getContent();
        // Keys already followed are recorded, so a cycle such as A referencing B referencing A
        // stops with null instead of looping.
        var visitedKeys = new HashSet<String>();

        while ("reference".equals(element.getConfigString("mode", null))) {
            if (!visitedKeys.add(imageKey)) {
                return null;
            }
            ChapterElement ref = ChapterElementHelper.findElement(imageKey);
            if (ref == null) {
                return null;
            }

            element = ref;
            imageKey = element.getContent();
        }

        FloatingImage image;

        // External URLs are downloaded to a temp file first, with the element id set as source
        // name on the numbering context.
        if (imageKey.startsWith("http")) {
            NumberingContext.currentContext().setSourceName(element.getId());
            File tempFile = new ImageDownloader().downloadToTempFile(imageKey);
            image = new FloatingImage(tempFile);
        } else if (imageKey.equals(ErrorType.UNSUPPORTED_IMAGE.toString())) {
            File unsupportedFile = new File(System.getProperty("3rabbitz.home") + "/web/resource/image/unsupported_image.png");
            image = new FloatingImage(unsupportedFile);
        } else {
            String printImageKey = element.getConfigString("print_image", null);
            // The separate print image is used only when the preference does not disable it and a
            // key is set; otherwise the first content line is the upload key.
            boolean forPrint = Preference.DISABLE_IMAGE_FOR_PRINT.isFalse() && !StringUtils.isBlank(printImageKey);
            if (!forPrint) {
                printImageKey = imageKey.split("\n")[0]; // 첫줄
            }

            Upload upload = ModelQueries.findById(Upload.class, printImageKey);
            // When no upload matches the key, a text placeholder holding a viewer link is built
            // instead of a picture.
            if (upload == null) {
                Locale locale = NumberingContext.currentContext().getLocale();
                String link = NumberingContext.currentContext().getNumberingState().getBaseUrl()
                        + element.getId();

                /**
                 * <iframe class="youtube" src="..."></iframe>
                 */
                if (imageKey.contains("youtube")) {
                    // The value between the first src=" and the next quote is cut out, so src="X"
                    // gives X, and it is shown together with the viewer link.
                    final String startText = "src=\"";
                    final String endText = "\"";
                    int start = imageKey.indexOf(startText);
                    if (start != -1) {
                        int end = imageKey.indexOf(endText, start + startText.length());
                        if (end != -1) {
                            String iframeSrcPart = imageKey.substring(start + startText.length(), end);
                            image = new FloatingImage(I18n.formatIn(locale, "label.pdf_youtube_content", link, iframeSrcPart));
                            return image;
                        }
                    }
                }

                // Like the YouTube case, this placeholder returns before the float type and alt
                // text below are applied.
                image = new FloatingImage(I18n.formatIn(locale, "label.pdf_other_image_content", link));
                return image;
            } else {
                image = new FloatingImage(upload.getFile(), forPrint);
            }
        }

        String floatType = element.getConfigString("image_float", null);
        if (StringUtils.isNotBlank(floatType)) {
            // The config value is upper-cased to match a FloatType constant, so left becomes LEFT;
            // a value with no such constant makes valueOf throw.
            image.setFloatType(FloatType.valueOf(floatType.toUpperCase()));
        }
        image.setCaption(ChapterElementHelper.getAltText(element));

        return image;
    }

    @Override
    public final void writeWordContent(WordWriter wordWriter) {
        var element = getElement();

        String caption = element.getConfigBoolean("omit_caption", false) ?
                null : element.getConfigString("caption", null);

        caption = StringUtils.isBlank(caption) ? null : caption;
        // A caption counts only when it is not omitted, not blank and the image does not float. A
        // floating image passes hasCaption false to addImage and gets no separate caption.
        boolean hasCaption = caption != null && ImageRenderer.floatOf(element) == null;

        writeWordBody(wordWriter, element, hasCaption);

        if (hasCaption) {
            String chapterNumber = null;
            String imageCaptionNumber = null;
            // Number parts are filled only in main or appendix chapters, and the image caption
            // number is refreshed before both formatted numbers are read.
            if (BookUtils.isMainOrAppendix(element.getChapter())) {
                SectionNumber.refreshStyleNumber(StyleType.IMAGE_CAPTION);
                chapterNumber = NumberingContext.currentContext().getFormattedNumber(StyleType.CHAPTER_TITLE);
                imageCaptionNumber = NumberingContext.currentContext().getFormattedNumber(StyleType.IMAGE_CAPTION);
            }

            wordWriter.addCaption(StyleType.IMAGE_CAPTION, chapterNumber, imageCaptionNumber, caption);
        }
    }

    private void writeWordBody(WordWriter wordWriter, ChapterElement element, boolean hasCaption) {
        String imageKey = element.getContent();
        if (StringUtils.isBlank(imageKey)) {
            return;
        }

        String mode = element.getConfigString("mode", null);

        var visitedKeys = new HashSet<String>();
        // References are followed through any number of levels, unlike the HTML path. A key seen
        // twice or a missing element writes the removed message.
        while ("reference".equals(mode)) {
            ChapterElement reference = visitedKeys.add(imageKey) ? ChapterElementHelper.findElement(imageKey) : null;
            if (reference == null) {
                wordWriter.addParagraph(StyleType.NORMAL, "REFERENCED_IMAGE_REMOVED", element.isIndent());
                break;
            }

            Object tagTime = element.getAttribute("_tag_time");
            // Here _tag_time takes precedence over the request sequence, the reverse of
            // renderImage, which uses _tag_time only when the sequence is 0.
            long timelineSequence = tagTime != null ? (long) tagTime : RequestContext.getSequence();
            if (timelineSequence != 0 && timelineSequence < reference.getUpdateTimeInMillis()) {
                reference = (ChapterElement) reference.getRevisionAtTime(timelineSequence);
            }

            reference.setId(element.getId() + "_" + reference.getId());
            element = reference;

            imageKey = reference.getContent();
            // A referenced element with blank content writes nothing.
            if (StringUtils.isBlank(imageKey)) {
                return;
            }
            mode = reference.getConfigString("mode", null);
        }

        // && binds tighter than ||, so this reads as (other and not an http URL) or clip; both
        // become a viewer link paragraph.
        if ("other".equals(mode) && !imageKey.startsWith("http") || "clip".equals(mode)) {
            ViewerLinkBase navLinkGenerator = NumberingContext.currentContext().getNumberingState();
            String link = navLinkGenerator.getBaseUrl() + element.getId();
            wordWriter.addParagraph(StyleType.NORMAL, "<a href=\"" + link + "\">" + link + "</a>", element.isIndent());
        } else {
            // Width and height come from config strings here, not the int attributes used for
            // HTML; blank means 0.
            String width = element.getConfigString("width", null);
            String height = element.getConfigString("height", null);

            // Only the first content line is the image path.
            String imagePath = imageKey.split("\n")[0];
            wordWriter.addImage(imagePath,
                    ChapterElementHelper.getAltText(element),
                    StringUtils.isNotBlank(width) ? Integer.parseInt(width) : 0,
                    StringUtils.isNotBlank(height) ? Integer.parseInt(height) : 0,
                    floatOf(element),
                    hasCaption,
                    element.isIndent()
            );
        }
    }

    private static String floatOf(ChapterElement element) {
        String imageFloat = element.getConfigString("image_float", null);
        // Blank and none both mean no float; any other value, such as right, is returned as is.
        return (StringUtils.isBlank(imageFloat) || "none".equals(imageFloat)) ? null : imageFloat;
    }
}
