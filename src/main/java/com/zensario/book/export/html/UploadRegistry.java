package com.zensario.book.export.html;

import com.zensario.base.domain.Upload;
import com.zensario.model.ModelQueries;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Tracks uploaded files linked from an export by link id, loading each one once. Uploads whose
 * names repeat get a numbered suffix, so copyFiles can place them all under the export's file
 * folder without one overwriting another. Lookups that find nothing are cached too, as null.
 */
final class UploadRegistry {

    private final Map<String, Upload> uploads = new HashMap<>();
    /**
     * Per original name, the suffix number the next duplicate will get.
     */
    private final Map<String, Integer> nameCounts = new HashMap<>();

    final Upload findUpload(String uploadId) {

        if (uploadId == null) {

            return null;
        }

        if (uploads.containsKey(uploadId)) {

            return uploads.get(uploadId);
        }

        // The upload id is the part after the first underscore, for example "att_ABC" gives "ABC";
        // an id with no underscore is used whole.
        int index = uploadId.indexOf("_");
        Upload upload = ModelQueries.findById(Upload.class, index == -1 ? uploadId : uploadId.substring(index + 1));
        // Null is cached too, so a missing id is not queried again, and copyFiles skips it.
        uploads.put(uploadId, upload);
        if (upload != null) {

            String name = upload.getName();
            if (nameCounts.containsKey(name)) {

                Integer count = nameCounts.get(name);

                // duplicate names get a numbered suffix before the extension
                String newName;
                // Example: three uploads named report.pdf become report.pdf, report_1.pdf and
                // report_2.pdf; a name with no dot gets just _1, _2 and so on.
                if (upload.getName().lastIndexOf(".") != -1) {

                    index = name.lastIndexOf('.');
                    newName = name.substring(0, index) + "_" + count + "." + upload.getExtension();
                }else{

                    newName = name + "_" + count;
                }
                // Renames the upload object itself, so rewriteFileLinks and copyFiles both see the
                // suffixed name.
                upload.setName(newName);
                nameCounts.put(name, count + 1);
            } else {

                nameCounts.put(name, 1);
            }
        }

        return upload;
    }

    final void copyFiles(File exportDir) throws IOException {

        File fileDir = new File(exportDir, "file");
        for (Upload upload : uploads.values()) {

            if (upload != null) {

                File target = new File(exportDir, String.format("file/%s", upload.getName()));
                // Names that resolve outside the file folder are skipped rather than copied.
                if (isInside(fileDir, target)) {

                    FileUtils.copyFile(upload.getFile(), target);
                }
            }
        }
    }

    private static boolean isInside(File dir, File file) throws IOException {

        return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
    }
}
