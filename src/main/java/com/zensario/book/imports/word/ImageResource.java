/*
 * Lazily copies one image referenced from a Word package into the upload area and records it as a
 * persisted Upload. The owning RelationshipMap supplies the base directory that the path is
 * resolved against. getUpload does the work once, caches the result and sets width and height from
 * the decoded image, while isWithin confines the path to the base directory and copyToUploadDir
 * picks a random file name.
 */
package com.zensario.book.imports.word;

import com.zensario.base.domain.Upload;
import com.zensario.util.AppUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

final class ImageResource {

    /**
     * Path relative to the owner's baseDir.
     */
    private String path;
    /**
     * Set before the first attempt, so a failed load is not retried and getUpload keeps returning
     * null.
     */
    private boolean loaded;
    private Upload upload;
    private RelationshipMap owner;
    /**
     * Pixel size, filled only after the image decodes; 0 until then.
     */
    int width;
    int height;

    ImageResource(RelationshipMap owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    /**
     * Returns the cached Upload, or null if the path leaves the base directory, ImageIO cannot
     * decode the file, or copying or persisting fails; each such failure is logged, not thrown.
     */
    final Upload getUpload() {
        if (!loaded) {
            loaded = true;
            File image = new File(owner.baseDir, path);
            BufferedImage img = null;
            try {
                if (!isWithin(owner.baseDir, image)) {
                    throw new IllegalArgumentException("invalid_image_path");
                }
                if ((img = ImageIO.read(image)) != null) {
                    width = img.getWidth();
                    height = img.getHeight();

                    // copy to upload directory
                    File target = copyToUploadDir(image);
                    String fileName = target.getName();
                    upload = new Upload(fileName, target, true);
                    // The random hex file name doubles as the upload id, while the original file
                    // name is kept as the display name.
                    upload.setId(fileName);
                    upload.setName(image.getName());
                    upload.setSize(image.length());
                    // Content type comes from the text after the last dot, e.g. 'photo.png' gives
                    // 'image/png'; a name with no dot gives 'image/' plus the whole name.
                    upload.setContentType("image/" + image.getName().substring(image.getName().lastIndexOf(".") + 1));

                    // persist
                    upload.insert();

                } else {
                    throw new IllegalArgumentException("unsupported_image_file");
                }

            } catch (Exception ex) {
                RelationshipMap.logger.log(Level.SEVERE, "image_file(" + image.getAbsolutePath() + ")_reading_failed", ex);

            } finally {
                if (img != null) {
                    img.flush();
                }
            }
        }

        return upload;
    }

    /**
     * Canonical paths resolve '..' segments and symbolic links, so 'media/../../x.png' lands
     * outside the base and fails; Path.startsWith compares whole name elements, so a sibling
     * 'word2' does not match base 'word'.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        Path basePath = base.getCanonicalFile().toPath();
        return file.getCanonicalFile().toPath().startsWith(basePath);
    }

    private static File copyToUploadDir(File input) {
        // A copy failure is rethrown unchecked and then caught and logged in getUpload.
        String hex = AppUtils.generateRandomHex();
        File target = new File(Upload.createDateDirectory(), hex);
        try {
            FileUtils.copyFile(input, target);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return target;
    }

}
