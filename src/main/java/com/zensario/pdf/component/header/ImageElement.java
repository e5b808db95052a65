/*
 * Loads an image named by a layout item's content and draws it into the item's rectangle. The
 * content is either an upload reference, looked up by its id, or a file path. When withLayout is
 * set, the current numbering context is tagged with the layout chapter id and the item's page
 * while the image is created, and both are reset to null afterwards.
 */
package com.zensario.pdf.component.header;

import com.zensario.base.domain.Upload;
import com.zensario.model.ModelQueries;
import com.zensario.pdf.syntax.objects.PdfImage;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.theme.numbering.NumberingContext;

import java.io.File;

final class ImageElement extends LayoutItem {

    private PdfImage image;
    /**
     * LayoutBuilder uses the no-argument constructor, which sets this to true; DesignPageElement
     * passes false.
     */
    private final boolean withLayout;

    ImageElement() {
        this(true);
    }

    ImageElement(final boolean withLayout) {
        this.withLayout = withLayout;
    }

    @Override
    final void prepare() {
        image = loadImage();
        if (image != null) {
            // The image is scaled to the container width, which is the page width passed to
            // init().
            image.setScale(getContainerWidth());
            getItem().getContent();
        }
    }

    private PdfImage loadImage() {

        final NumberingContext context = NumberingContext.currentContext();
        if (withLayout) {
            context.setChapterId("PDF_PAGE_LAYOUT");
            context.setSourceName(getItem().getPage());
        }

        final File file;
        final String path = getItem().getContent();
        if (path.startsWith("/r/image/get")) {
            // The id is the path with the prefix removed, so "/r/image/get/abc" looks up "abc". If
            // no upload is found, the image stays null and draw() does nothing.
            final Upload upload = ModelQueries.findById(Upload.class, path.replace("/r/image/get/", ""));
            if (upload == null) {
                return null;
            }
            file = upload.getFile();
        }
        else {
            file = new File(path);
        }

        try {
            return getDocument().getLayout().createImage(file, null);
        }
        finally {
            if (withLayout) {
                context.setChapterId((String) null);
                context.setSourceName((String) null);
            }
        }
    }

    @Override
    final void draw(final Page page) {
        if (image != null) {
            page.getContentsStroke().drawImageRect(image, getLeft(), getTop(), getWidth(), getHeight());
        }
    }
}
