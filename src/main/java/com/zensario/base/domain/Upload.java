/*
 * Stores files uploaded in an HTTP request body and keeps them as records that know where their
 * bytes live. createUpload checks the client file name against the allowed extensions and streams
 * the body into a dated directory under the upload root under a random hex id. It then builds the
 * record, whose constructor copies the file to the backup root, and inserts it. Later calls
 * resolve the stored bytes through path, stream them or their thumbnail to a caller, keep a JSON
 * history of earlier versions in visual, and delete files, history and record together.
 */
package com.zensario.base.domain;

import com.zensario.ErrorType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.image.ImageThumbnailer;
import com.zensario.base.tool.text.TextMode;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;
import com.zensario.util.FileOps;
import com.zensario.util.MfDate;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class Upload extends Model {

    private static final long serialVersionUID = -3116095293726206102L;

    /**
     * Creates (or reuses) the directory named by MfDate.todaySlashed() under the upload root;
     * every stored file of the day lands there.
     */
    public static File createDateDirectory() {
        File dateDir = new File(Preference.UPLOAD_DIR.getDirectory(), MfDate.todaySlashed());
        FileOps.createDirectory(dateDir);
        return dateDir;
    }

    public static String getFileName(HttpServletRequest request) {
        String name = getDecodedHeader(request, "r-file-name");
        return AppUtils.getFileName(name);
    }

    /**
     * UTF-8 is a standard charset on every JVM, so the catch branch is not expected to run.
     */
    public static String getDecodedHeader(HttpServletRequest request, String header) {
        try {
            return URLDecoder.decode(request.getHeader(header), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static Upload createFileUpload(HttpServletRequest request) {
        return createUpload(UploadType.FILE, request);
    }

    /**
     * The extension list is read on every call; an empty list accepts any name, including one
     * without an extension.
     */
    public static Upload createUpload(UploadType type, HttpServletRequest request) {
        String fileName = getFileName(request);
        // Validate extension
        JsonArray extensions = Preference.UPLOAD_FILE_EXTENSIONS.getJsonArray();
        // The comparison ignores case because both sides are lowercased: "Report.PDF" gives "pdf"
        // and matches a configured "PDF". A name with no usable extension leaves found false and
        // is rejected.
        if (!extensions.isEmpty()) {
            String extension = getFileExtension(fileName);
            boolean found = false;
            if (extension != null) {
                for (JsonValue value : extensions.getItems()) {
                    if (value != null && extension.equals(value.toString().toLowerCase())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                throw ErrorType.UPLOAD_FILE_EXTENSION_UNSUPPORTED.newException();
            }
        }
        // The body is written under the random id rather than the client name, so two uploads of
        // the same name on one day never collide. The record is built only after saveRequestBody,
        // because the constructor copies that file to the backup root.
        try {
            String fileId = AppUtils.generateRandomHex();
            File targetFile = resolveTargetFile(fileName);
            File tmpFile = new File(targetFile.getParentFile(), fileId);
            long size = saveRequestBody(request, tmpFile);

            // The constructor takes targetFile only for its client name and its three parent
            // directory names; the stored path ends in fileId, which is the file just written.
            Upload upload = new Upload(fileId, targetFile, true);
            upload.setId(fileId);
            upload.setType(type);
            upload.setSize(size);
            upload.setContentType(request.getHeader("r-file-type"));
            String directoryId = request.getHeader("r-directory-id");
            if (StringUtils.isNotBlank(directoryId)) {
                upload.setAttribute("R_DIRECTORY_ID", directoryId);
            }
            upload.insert();
            return upload;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Streams the body in 1 MiB chunks and returns the byte count. A limit of zero or less
     * disables the check. The long cast before shifting keeps large limits from overflowing int:
     * 10 MB gives 10 << 20 = 10485760 bytes.
     */
    private static long saveRequestBody(HttpServletRequest request, File targetFile) {
        int maxFileSizeInMb = Preference.UPLOAD_FILE_MAX_SIZE.getInt();
        long maxFileSizeInBytes = (long) maxFileSizeInMb << 10 << 10;
        long size = 0;
        try (InputStream inputStream = request.getInputStream();
                OutputStream outputStream = new FileOutputStream(targetFile)) {
            byte[] buffer = new byte[1 << 20];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                size += read;
                // The check runs before the chunk is written, so no bytes past the limit reach the
                // disk. The size error is also caught below and rethrown wrapped in a
                // RuntimeException, after the partial file is deleted.
                if (maxFileSizeInMb > 0 && size > maxFileSizeInBytes) {
                    throw ErrorType.UPLOAD_FILE_MAX_SIZE_EXCEEDED.newExceptionWithMessage(
                            I18n.translateWithArgs("label.upload_file_max_size_exceeded", maxFileSizeInMb));
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            if (targetFile.exists()) {
                try {
                    Files.delete(targetFile.toPath());
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, "Could not delete file: " + targetFile.getAbsolutePath(), ex);
                }
            }
            throw new RuntimeException(e);
        }
        return size;
    }

    /**
     * Creates today's directory as a side effect. Only the text after the last "/" is kept, and a
     * backslash is looked at only when there is no slash: "dir\\x.png" gives "x.png", but "a/b\\c"
     * gives "b\\c".
     */
    public static File resolveTargetFile(String fileName) {
        File dateDirectory = createDateDirectory();
        if (fileName.lastIndexOf("/") != -1) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        } else if (fileName.lastIndexOf("\\") != -1) {
            fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
        }
        return new File(dateDirectory, fileName);
    }

    public static Upload findUpload(String id) {
        return ModelQueries.findById(Upload.class, id);
    }

    /**
     * Returns the trimmed, lowercased text after the last dot, or null for a null name, a missing
     * dot or a trailing dot: "photo.JPG " gives "jpg", "notes." gives null.
     */
    private static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int pos = fileName.lastIndexOf(".");
        if (pos == -1) {
            return null;
        }
        String extension = fileName.substring(pos + 1).toLowerCase().trim();
        if (extension.isEmpty()) {
            return null;
        }
        return extension;
    }

    // ===================================================================

    private static final Logger LOGGER = Logger.getLogger(Upload.class.getName());

    /**
     * Client file name shown to users; the bytes on disk are stored under the id in path.
     */
    private String name;

    /**
     * Records loaded without a type fall back to BOOK through getType.
     */
    private UploadType type = UploadType.BOOK;

    /**
     * Relative to the upload root, and to "upload/" under the backup root, in the form of three
     * directory names, then the id.
     */
    private String path;

    private String contentType;

    private long size;

    /**
     * For FILE uploads, a JSON array of earlier versions filled by appendToHistory and read by
     * deleteFiles.
     */
    private String visual;


    @SuppressWarnings("unused")
	private boolean isPublic;

    public Upload() {
        // Required empty constructor
    }

    /**
     * Requires target to sit at least three directories deep, since the path is built from the
     * names of its parent, grandparent and great-grandparent. The copy to backup needs the file
     * under the id to exist already.
     */
    public Upload(String id, File target, boolean isPublic) {
        this.name = target.getName();
        // Three levels of date directories above the target, outermost first, then the id
        String uploadTarget = new StringBuilder()
        .append(target.getParentFile().getParentFile().getParentFile().getName()).append("/")
        .append(target.getParentFile().getParentFile().getName()).append("/")
        .append(target.getParentFile().getName()).append("/")
        // id
        .append(id).toString();
        this.path = uploadTarget;
        copyToBackup();
    }

    /**
     * The backup mirrors the upload layout: a path "a/b/c/id" is copied to "upload/a/b/c/id" under
     * the backup root.
     */
    public final void copyToBackup() {
        try {
            File backupFile = Preference.BACKUP_DIR.getFile("upload/" + getPath());
            FileUtils.copyFile(getFile(), backupFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Must run before the fields are overwritten with a new version, since the entry records the
     * current name, content type, size and path, with the last updater and update time as its
     * creator and time. Any type other than FILE is refused.
     */
    public final void appendToHistory() {
        if (getType() != UploadType.FILE) {
            throw new IllegalStateException();
        }
        JsonArray jsonArray;
        if (StringUtils.isBlank(visual)) {
            jsonArray = new JsonArray();
        } else {
            jsonArray = (JsonArray) new JsonParser(visual).parseValue();
        }
        jsonArray.addObject(json -> {
            json.putString("name", name);
            json.putString("contentType", contentType);
            json.putLong("size", size);
            json.putString("path", path);
            json.putString("creator", getUpdater());
            json.putLong("createTime", getUpdateTimeInMillis());
        });
        this.visual = jsonArray.render();
    }

    @Override
    public void delete() {
        // Access entries that name this upload are revoked before the record itself is removed.
        AccessControlHelper.revokeBySubject(this);
        super.delete();
    }

    /**
     * Files go first and the record last, through delete(), which also revokes access entries.
     */
    public final void deleteFiles(boolean includeBackup) {
        FileOps.deleteFile(getFile());
        if (includeBackup) {
            FileOps.deleteFile(getBackupFile());
        }
        // For FILE uploads every earlier version recorded in visual is removed from the upload
        // directory, and from the backup directory when includeBackup is set.
        if (type == UploadType.FILE && StringUtils.isNotBlank(visual)) {
            JsonArray jsonArray = (JsonArray) new JsonParser(visual).parseValue();
            jsonArray.forEachObject(jsonObject -> {
                String path = jsonObject.getString("path");
                FileOps.deleteFile(Preference.UPLOAD_DIR.getFile(path));
                if (includeBackup) {
                    FileOps.deleteFile(Preference.BACKUP_DIR.getFile("upload/" + path));
                }
            });
        }
        delete();

    }

    public File getFile() {
        return resolveFile(false);
    }

    /**
     * With true it returns a thumbnail made from the stored file rather than the file itself.
     */
    public final File resolveFile(boolean decrypted) {
        if (decrypted) {
            return new ImageThumbnailer().createThumbnail(getFile());
        }
        File file = Preference.UPLOAD_DIR.getFile(path);
        // When the file is not found under path directly, a second location is tried from the
        // first six characters of path: "abcdefgh" is looked for at "abcd/ef/abcdefgh". This needs
        // a path of at least six characters.
        if (!file.exists()) {
            // search in sub directory
            file = Preference.UPLOAD_DIR.getFile(path.substring(0, 4) + "/" + path.substring(4, 6) + "/" + path);
        }
        return file;
    }

    public File getBackupFile() {
        return Preference.BACKUP_DIR.getFile("upload/" + getPath());
    }

    public final void writeTo(OutputStream out) {
        copyStream(out, getFile());
    }

    public final void writeThumbnailTo(OutputStream out) {
        copyStream(out, new ImageThumbnailer().createThumbnail(getFile()));
    }

    /**
     * Copies in 4 KiB chunks, flushing after each one so the client receives data as it is read.
     * The input is closed here; out stays open and belongs to the caller.
     */
    private static void copyStream(OutputStream out, File file) {
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(Files.newInputStream(file.toPath()));
            byte[] buffer = new byte[1 << 12];
            int readLength;
            while ((readLength = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, readLength);
                out.flush();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileIoUtils.closeQuietly(inputStream);
        }
    }

    public String getName() {
        return getDisplayName(TextMode.PLAIN);
    }

    public final String getDisplayName(TextMode mode) {
        return mode.get(name);
    }

    public final void setName(String name) {
        this.name = name;
    }

    public UploadType getType() {
        if (type == null) {
            type = UploadType.BOOK;
        }
        return type;
    }

    public final void setType(UploadType type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Parameters after ";" are dropped and blanks become "file/unknown": "text/plain;
     * charset=UTF-8" is stored as "text/plain". isImage and canMakeThumbnail depend on this.
     */
    public final void setContentType(String type) {
        if (StringUtils.isBlank(type)) {
            type = "file/unknown";
        } else {
            int pos = type.indexOf(";");
            if (pos != -1) {
                type = type.substring(0, pos);
            }
            type = type.trim();
        }
        this.contentType = type;
    }

    public boolean isImage() {
        return contentType != null && contentType.startsWith("image");
    }

    public long getSize() {
        return size;
    }

    /**
     * With a positive limit, a size over it deletes the file at getFile() in the finally block and
     * then throws, so the field is never set. With a 5 MB limit, 6000000 bytes exceeds 5242880.
     */
    public final void setSize(long size) {
        int maxFileSizeInMb = Preference.UPLOAD_FILE_MAX_SIZE.getInt();
        if (maxFileSizeInMb > 0) {
            long maxFileSizeInBytes = (long) maxFileSizeInMb << 10 << 10;
            if (size > maxFileSizeInBytes) {
                try {
                    throw ErrorType.UPLOAD_FILE_MAX_SIZE_EXCEEDED.newExceptionWithMessage(
                            I18n.translateWithArgs("label.upload_file_max_size_exceeded", maxFileSizeInMb));
                } finally {
                    File file = getFile();
                    if (file.exists()) {
                        try {
                            Files.delete(file.toPath());
                        } catch (IOException e) {
                            LOGGER.log(Level.WARNING, "Could not delete file: " + file.getAbsolutePath(), e);
                        }
                    }
                }
            }
        }
        this.size = size;
    }

    public String getVisual() {
        return visual;
    }

    public final void setVisual(String visual) {
        this.visual = visual;
    }

    public String getExtension() {
        return getFileExtension(getName());
    }

    public final String getExtensionOr(String defaultValue) {
        final String result = getExtension();
        return result == null ? defaultValue : result;
    }

    /**
     * A null type counts as thumbnailable. Any type containing "svg" or "ico", such as
     * "image/svg+xml" or "image/x-icon", is refused.
     */
    public final boolean canMakeThumbnail() {
        if (contentType == null) {
            return true;
        }
        return !(contentType.contains("svg") || contentType.contains("ico"));
    }

    // ===================================================================

    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        json.putString("name", getName());
        // PAGE and LIST give the size in raw bytes; every other mode gives it as a formatted text.
        if (mode == JsonMode.PAGE) {
            json.putString("type", getContentType());
            json.putLong("size", getSize());
            json.putString("creator", Users.getDisplayName(getCreator()));
            json.putLong("createTime", getCreateTimeInMillis());
            json.putLong("updateTime", getUpdateTimeInMillis());
        } else if (mode == JsonMode.LIST) {
            json.putString("type", "FILE");
            json.putString("fileType", I18n.translate("label.file"));
            json.putLong("size", getSize());
            json.putLong("createTime", getCreateTimeInMillis());
        } else {
            json.putString("size", AppUtils.formatFileSize(getSize()));
        }
        return json;
    }

    /**
     * Falls back to 800 by 400 when the file can't be read. ImageIO returns null when no reader
     * fits, and the thrown NullPointerException sends that case through the same logging path.
     */
    public int[] getImageSize() {
        int[] size = { 800, 400 };
        BufferedImage srcBimg = null;
        try {
            srcBimg = ImageIO.read(getFile());
            if (srcBimg == null) {
                throw new NullPointerException();
            }
            size[0] = srcBimg.getWidth();
            size[1] = srcBimg.getHeight();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            if (srcBimg != null) {
                // Releases the resources held by the decoded image once its dimensions are read.
                srcBimg.flush();
            }
        }
        return size;
    }

}
