/*
 * Reads images.xml from an import folder, copies each listed image file into upload storage,
 * creates an Upload record for it, and remembers which id each old image id now has. With keepIds
 * the old id is reused, and nothing is copied or inserted if an upload with that id already
 * exists. Otherwise a fresh random id is made for each image. newIdFor answers from that mapping,
 * so it only returns ids after importImages has run.
 */
package com.zensario.book.tool;

import com.zensario.base.domain.Upload;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.apache.commons.text.StringEscapeUtils.unescapeXml;

/**
 * import book - image resources
 */
public final class ImageImporter {

    private final File imagesFile;
    private final File imageDir;
    /**
     * Maps each old image id from images.xml to the id used in this database; filled only by
     * importImages.
     */
    private final Map<String, String> idMapping = new HashMap<>();
    private final boolean keepIds;

    public ImageImporter(final File sourceDir, final boolean keepIds) {
        this.imagesFile = new File(sourceDir, "images.xml");
        this.imageDir = sourceDir;
        this.keepIds = keepIds;
    }

    /**
     * SneakyThrows lets IOExceptions from copying and from path checks escape without a throws
     * clause; only FileNotFoundException is wrapped in a RuntimeException.
     */
    @SneakyThrows
    public final void importImages() {

        // With no images.xml nothing is imported and the mapping stays empty, so newIdFor returns
        // null for every id.
        if (!imagesFile.exists()) {
            return;
        }

        FileInputStream in = null;

        try {
            in = new FileInputStream(imagesFile);

            final Document xmlDoc = AppUtils.pageHelper.parse(in);
            final NodeList images = xmlDoc.getElementsByTagName("image");

            for (int i = 0; i < images.getLength(); i++) {
                final Element imageElement = (Element) images.item(i);
                String name = null;
                String contentType = null;
                String creator = null;
                File filename = null;
                long length = 0;

                final NodeList properties = imageElement.getElementsByTagName("property");

                for (int j = 0; j < properties.getLength(); j++) {
                    final Element propElement = ((Element) properties.item(j));
                    final String propName = propElement.getAttribute("name");
                    String propValue = propElement.getAttribute("value");
                    propValue = unescapeXml(propValue);

                    switch (propName) {
                        case "name":
                            name = propValue;
                            break;
                        case "filename":
                            // The file name comes from the XML, so it is resolved inside the
                            // import folder and rejected if it would lie outside it.
                            filename = resolveInside(imageDir, propValue);
                            break;
                        case "size":
                            // A non-numeric size throws NumberFormatException; a missing size
                            // leaves length at 0.
                            length = Long.parseLong(propValue);
                            break;
                        case "content_type":
                            contentType = propValue;
                            break;
                        case "creator":
                            creator = propValue;
                            break;
                    }
                }

                if (keepIds) {
                    // original ID
                    final String imageId = imageElement.getAttribute("id");

                    // A file is copied and a record inserted only when both name and filename were
                    // given and no upload with this id exists yet.
                    if (ModelQueries.findById(Upload.class, imageId) == null && name != null && filename != null) {
                        final File targetFile = Upload.resolveTargetFile(name);

                        // put image with same ID
                        FileUtils.copyFile(filename, resolveInside(targetFile.getParentFile(), imageId));
                        final Upload newUpload = new Upload(imageId, targetFile, true);

                        // create record in the database
                        newUpload.setId(imageId);
                        newUpload.setSize(length);
                        newUpload.setContentType(contentType);
                        newUpload.setCreator(creator);
                        newUpload.insert();
                    }

                    // id mapping
                    idMapping.put(imageId, imageId);

                } else {

                    // generate upload unique ID
                    final String uploadId = AppUtils.generateRandomHex();

                    // Without a name or filename no file or record is made, but the generated id
                    // is still mapped below.
                    if (name != null && filename != null) {
                        final File targetFile = Upload.resolveTargetFile(name);

                        // put image with generated ID
                        FileUtils.copyFile(filename, new File(targetFile.getParentFile(), uploadId));
                        final Upload sourceUpload = new Upload(uploadId, targetFile, true);
                        // create record in the database
                        sourceUpload.setId(uploadId);
                        sourceUpload.setSize(length);
                        sourceUpload.setContentType(contentType);
                        sourceUpload.setCreator(creator);
                        sourceUpload.insert();
                    }

                    // id mapping
                    idMapping.put(imageElement.getAttribute("id"), uploadId);
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            FileIoUtils.closeQuietly(in);
        }
    }

    public final String newIdFor(final String oldId) {
        return idMapping.get(oldId);
    }

    /**
     * Returns the canonical file for name under baseDir and throws IllegalArgumentException unless
     * it lies strictly inside it. With base /in, name a.png gives /in/a.png, while ../a.png, or a
     * name such as "." that resolves to /in itself, is rejected.
     */
    private static File resolveInside(final File baseDir, final String name) throws IOException {
        final File base = baseDir.getCanonicalFile();
        final File file = new File(base, name).getCanonicalFile();

        if (!file.toPath().startsWith(base.toPath()) || file.equals(base)) {
            throw new IllegalArgumentException("invalid file name: " + name);
        }
        return file;
    }
}
