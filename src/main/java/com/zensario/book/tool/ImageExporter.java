/*
 * Writes an images XML listing for a given set of upload ids and copies each upload's file into an
 * image folder under the export directory. Ids with no upload record are skipped, while a record
 * whose file is missing still gets its XML entry. The writer passed to exportImages is kept in a
 * field for writeProperty and is closed when the export ends, on success or failure.
 */
package com.zensario.book.tool;

import com.zensario.base.domain.Upload;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * export book - image resources
 */
public final class ImageExporter {

    /**
     * Set by exportImages; writeProperty can only be used while that call runs.
     */
    private Writer out;
    private final File imageDir;
    private final Set<String> imageIds;

    public ImageExporter(final File exportDir, final Set<String> imageIds) {
        this.imageDir = new File(exportDir, "image");
        this.imageIds = imageIds;
    }

    public final void exportImages(final Writer out) {
        this.out = out;

        try {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.write("<images>");

            for (final String imageId : imageIds) {
                final Upload upload = ModelQueries.findById(Upload.class, imageId);

                if (upload != null) {
                    final File uploadFile;

                    if ((uploadFile = upload.getFile()).exists()) {
                        FileUtils.copyFileToDirectory(uploadFile, imageDir);
                    }

                    out.write("<image id=\"" + upload.getId() + "\">");

                    out.write("<properties>");
                    writeProperty("name", upload.getName());
                    writeProperty("filename", upload.getFile().getName());
                    writeProperty("size", upload.getSize());
                    writeProperty("content_type", upload.getContentType());
                    writeProperty("creator", upload.getCreator());
                    writeProperty("create_time", upload.getCreateTimeInMillis());
                    out.write("</properties>");

                    out.write("</image>");
                }
            }

            out.write("</images>");
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The caller's writer is closed here, so it cannot be written to after this call.
            FileIoUtils.closeQuietly(out);
        }
    }

    @SneakyThrows
    private void writeProperty(final String name, final Object value) {
        // Null values are left out; others are XML-escaped and then normalized before being
        // written as a property element.
        if (value != null) {
            final String escapedValue = StringEscapeUtils.escapeXml10(value.toString());
            final String normalized = AppUtils.pageHelper.normalizeText(escapedValue);

            out.write(String.format("<property name=\"%s\" value=\"%s\" />", name, normalized));
        }
    }
}
