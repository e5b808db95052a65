package com.zensario.pdf;

import com.zensario.base.domain.Upload;
import com.zensario.model.ModelQueries;
import com.zensario.pdf.element.ImageElement;
import com.zensario.pdf.syntax.font.FontManager;
import com.zensario.pdf.syntax.font.PdfFont;
import com.zensario.pdf.syntax.objects.PdfImage;
import com.zensario.pdf.syntax.objects.PdfJpegImage;
import com.zensario.util.FileIoUtils;
import com.zensario.util.JpegChecker;

import java.awt.Color;
import java.io.Closeable;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The fonts and images of one document: each is made once and written once, however often it is
 * used.
 */
public final class PdfResourceRegistry implements Closeable {

    /**
     * Prefix of this application's image URLs; the rest of the URL is the upload's id.
     */
    private static final String UPLOAD_PREFIX = "/r/image/get/";

    private final PdfDocumentBuilder document;
    private final FontManager fonts;
    /**
     * Keyed by file path and background, so one file used with two backgrounds gives two images
     * with two names.
     */
    private final Map<String, PdfImage> images = new HashMap<>();

    public PdfResourceRegistry(PdfDocumentBuilder document) {
        this.document = document;
        this.fonts = new FontManager(document);
    }

    /**
     * @param style empty, "bold", "italic" or "bold_italic"
     */
    public PdfFont getFont(String family, String style) {
        return fonts.getFont(family, style);
    }

    /** The regular face of the named font. */
    public PdfFont loadFont(String name) {
        return fonts.getFont(name, null);
    }

    /** From now on fonts get the alternative fonts configured for them as fallbacks. */
    public void flushFonts() {
        fonts.enableAlternatives();
    }

    /**
     * The image of a file; translucent pixels are blended with the given colour (white when null).
     */
    public PdfImage createImage(File file, Color background) {
        // A null file still gets an image; null files with the same background share one.
        String key = (file == null ? "" : file.getAbsolutePath()) + "|" + background;
        PdfImage image = images.get(key);
        if (image == null) {
            // The resource name: /Im1, /Im2, ... one per image made here.
            String path = "/Im" + (images.size() + 1);
            // A null file or a non-JPEG file goes to PdfImage.
            if (file != null && JpegChecker.isJpeg(file)) {
                image = new PdfJpegImage(document.getContentStream(), path, file);
            } else {
                image = new PdfImage(document.getContentStream(), path, file);
            }
            image.setBorderColor(background);
            images.put(key, image);
        }
        return image;
    }

    /** The image at an image URL of this application ("/r/image/get/<upload>") or a file path. */
    public PdfImage getImage(String path) {
        return createImage(resolveFile(path), null);
    }

    /** An inline image element for the image at the given path. */
    public ImageElement resolveImage(String path) {
        return new ImageElement(getImage(path));
    }

    private static File resolveFile(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith(UPLOAD_PREFIX)) {
            Upload upload = ModelQueries.findById(Upload.class, path.substring(UPLOAD_PREFIX.length()));
            // An unknown upload id gives a null file, just like a path that is not a regular file.
            return upload == null ? null : upload.getFile();
        }
        File file = new File(path);
        return file.isFile() ? file : null;
    }

    @Override
    public void close() {
        FileIoUtils.closeQuietly(images.values());
        fonts.close();
    }
}
