package com.zensario.book.export.html;

import com.zensario.base.domain.Upload;
import com.zensario.book.domain.ChapterContentReader;
import com.zensario.book.domain.ChapterImageResolver;
import com.zensario.book.page.WebPage;
import com.zensario.model.ModelQueries;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

class ImageRegistry {

    private static final Logger logger = Logger.getLogger(ImageRegistry.class.getName());
    private final Map<String, ImageEntry> entries = new HashMap<>();

    final void copyImages(File exportDir) throws IOException {

        File imageDir = new File(exportDir, "image");
        for (String imageId : entries.keySet()) {

            ImageEntry image;
            Upload upload;

            if ((upload = (image = entries.get(imageId)).upload) != null) {

                String resource = "image/" + image.getFileName();
                File target = new File(exportDir, resource);
                File file;
                // Keys starting with "thumbnail" copy the upload's thumbnail file. A target
                // outside image/, for example through ".." in a key, or a missing source file is
                // skipped without an error.
                if (isInside(imageDir, target) && (file = upload.resolveFile(imageId.startsWith("thumbnail"))).exists()) {

                    FileUtils.copyFile(file, target);
                }
            } else {

                logger.warning(String.format("unknown_upload_image(%s)", imageId));
            }
        }
    }

    private static boolean isInside(File dir, File file) throws IOException {

        // Canonical paths resolve ".." and links before comparing. Path.startsWith compares whole
        // name elements, so a folder named image2 does not count as inside image.
        return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
    }

    /**
     * Same as loadEntry, so every lookup also registers the image for copying.
     */
    final ImageEntry getEntry(String key) {

        return loadEntry(key);
    }

    final ImageEntry loadEntry(String key) {

        if (key == null) {

            return null;
        }

        key = normalizeKey(key);

        if (entries.containsKey(key)) {

            return entries.get(key);
        }

        Upload upload;
        if ((upload = resolveUpload(key)) == null) {

            return null;
        }

        ImageEntry entry = new ImageEntry(key, upload);
        entries.put(key, entry);

        return entry;
    }

    // strips the query string; a bare 16-character id is treated as a "get/" key
    private static String normalizeKey(String key) {

        // Example: "get/K?w=1" becomes "get/K", and a bare "0123456789abcdef" becomes
        // "get/0123456789abcdef".
        String normalized = key.replaceAll("\\?(.)*", "");

        if (normalized.length() == 16) {

            return "get/" + normalized;
        }

        return normalized;
    }

    private static Upload resolveUpload(String key) {

        String uploadId;

        if (key.length() == 16) {

            uploadId = key;
        } else if (key.startsWith("get")) {

            // For "get/X", X is first looked up as a content line; when that gives null, X itself
            // is used as the upload id.
            int index = key.indexOf("/") + 1;
            if ((uploadId = new ChapterContentReader().getContentLine(key.substring(index), -1)) == null) {

                uploadId = key.substring(index);
            }
        } else if (key.startsWith("thumbnail")) {

            // For "thumbnail/X", X is the upload id.
            uploadId = key.substring(key.indexOf("/") + 1);
        } else {

            // Any other "prefix/name" key is resolved through
            // ChapterImageResolver.getResourceName, which may give null and so no upload.
            int index = key.indexOf("/");
            ChapterImageResolver resolver;
            uploadId = (resolver = new ChapterImageResolver()).getResourceName(key.substring(index + 1));
        }

        Upload upload = null;
        if (uploadId != null) {

            // An id that is not an upload is tried as a web page id, and that page's image asset
            // is used.
            if ((upload = ModelQueries.findById(Upload.class, uploadId)) == null) {

                WebPage page;
                if ((page = WebPage.findById(uploadId)) != null) {

                    upload = page.getImageAsset();
                }
            }
        }

        return upload;
    }
}
