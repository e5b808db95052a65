/*
 * Pairs a registry key with its upload and gives the name the image has under the export's image
 * folder. That name is the key itself, or the key plus the upload's extension ("png" as the
 * fallback) when SUPPORT_HTML_IMAGE_EXTENSION is on.
 */
package com.zensario.book.export.html;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Upload;

final class ImageEntry {

    private String key;
    final Upload upload;

    ImageEntry(String key, Upload upload) {

        this.key = key;
        this.upload = upload;
    }

    /**
     * Keys can hold a slash: key "get/K" becomes image/get/K, or image/get/K.jpg with extensions
     * on.
     */
    final String getFileName() {

        if (Preference.SUPPORT_HTML_IMAGE_EXTENSION.isTrue()) {

            return String.format("%s.%s", key, upload.getExtensionOr("png"));
        }

        return key;
    }
}
