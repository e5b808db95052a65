package com.zensario.markdown.domain;

import com.zensario.base.domain.Upload;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.ImageDownloader;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.history.CreateCommand;
import com.zensario.editor.support.CodeTableStyler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Parses Markdown-formatted content into ChapterElements, normalizes them,
 * resolves images, downloads external images, and generates HTML output.
 */
public class MarkdownConverter {

    private static final Logger LOGGER = Logger.getLogger(MarkdownConverter.class.getName());

    /**
     * Collects across every call to convert, so reusing one converter keeps earlier results.
     */
    private final List<ChapterElement> elements = new ArrayList<>();

    // -----------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------

    /**
     * Parses Markdown content and returns an HTML string.
     *
     * @param chapter  the owning chapter
     * @param content  raw Markdown content, possibly HTML-escaped
     * @param oldId    id handed to the first element's references; each later element receives the id of the element before it
     * @param newId    id handed to every element's references
     * @return the generated HTML representing the Markdown content
     */
    public final String convert(Chapter chapter, String content, String oldId, String newId) {
        return convert(chapter, content, oldId, newId, new CodeTableStyler(), null);
    }

    /**
     * Parses Markdown content and returns an HTML string.
     *
     * @param chapter  the owning chapter
     * @param content  raw Markdown content, possibly HTML-escaped
     * @param oldId    id handed to the first element's references; each later element receives the id of the element before it
     * @param newId    id handed to every element's references
     * @param styler   styler applied to each element
     * @param command  optional CreateCommand that receives each created element (or null)
     * @return the generated HTML representing the Markdown content
     */
    public final String convert(Chapter chapter, String content, String oldId, String newId, CodeTableStyler styler, CreateCommand command) {

        // Unescaped before parsing so tags sent in escaped form, such as "&lt;table&gt;", reach
        // the parser as real tags.
        String cleanedContent = StringEscapeUtils.unescapeHtml4(content);

        List<ChapterElement> parsed = parse(cleanedContent);
        // Normalize the parsed elements for this chapter
        List<ChapterElement> normalized = new ChapterElementProcessor().normalize(parsed, chapter.getId());

        // Image ids are resolved before downloads, so only content still starting with "http" is
        // fetched.
        resolveImageIds(normalized);

        for (ChapterElement element : normalized) {
            if (element.isImage()) {
                downloadImage(element);
            }
        }

        StringBuilder htmlSb = new StringBuilder();
        for (ChapterElement element : normalized) {
            element.setChapter(chapter);
            styler.applyStyles(element);
            // Reference ids chain in document order. With oldId "a" and elements e1 and e2, e1
            // gets ("a", newId) and e2 gets (e1's id, newId).
            element.recordChange(oldId, newId, false);
            oldId = element.getId(); // Update oldId for the next element in sequence
            // Styles and references are applied before rendering, because the renderer reads them.
            htmlSb.append(RendererFactory.create(element).toEditHtml());
            
            if (command != null) {
                command.addElement(element);
            }
            
            elements.add(element);
        }

        return htmlSb.toString();
    }

    public final List<ChapterElement> getElements() {
        return this.elements;
    }

    // -----------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------

    /**
     * Parses the raw content into a list of ChapterElements.
     */
    private static List<ChapterElement> parse(String content) {
        // Line breaks must match the parser's own split pattern, so a carriage return never stays
        // on a line.
        String[] lines = content.split("\\r?\\n");
        return new MarkdownParser().parse(lines);
    }

    /**
     * Runs the image resolver over the elements.
     *
     * @param elements list of elements to update
     */
    private static void resolveImageIds(List<ChapterElement> elements) {
        ImageResolver resolver = new ImageResolver(null);
        resolver.processElements(elements);
    }

    /**
     * Downloads remote images and updates the element content and attributes.
     *
     * @param element the element to process
     */
    private static void downloadImage(ChapterElement element) {
        String content = element.getContent();
        // Only content starting with "http" is fetched; anything else, such as an upload id, is
        // left alone.
        if (content == null || !content.startsWith("http")) {
            return;
        }

        try {
            ImageDownloader downloader = new ImageDownloader();
            Upload upload = downloader.uploadFromUrl(content);

            // Try to get dimensions from the downloaded file
            File file;
            String uploadId = upload.getId();
            file = Upload.resolveTargetFile(uploadId);
            // The content becomes the upload id before the file is read, so a later read failure
            // still leaves the element pointing at the upload.
            element.setContent(uploadId);
            
            BufferedImage img = ImageIO.read(file);
            // ImageIO returns null for formats it cannot decode; then no size attributes are set.
            if (img != null) {
                // Pre-populate metadata (mode, width, height)
                element.setConfig(
                    "mode", "file",
                    "width", img.getWidth(),
                    "height", img.getHeight()
                );

                img.flush();
            }
        } catch (Exception e) {
            // A failed download only logs, so one bad image does not stop the chapter conversion.
            LOGGER.log(Level.WARNING, "Failed to download image: " + content, e);
        }
    }
}
