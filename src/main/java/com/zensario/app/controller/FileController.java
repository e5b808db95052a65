package com.zensario.app.controller;

import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.domain.User;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

/**
 * Controller for basic file upload and download operations.
 *
 * <p>This controller provides simple file upload functionality and download
 * capabilities for authenticated users.</p>
 */
public class FileController extends BaseController {

  /**
   * Upload file from client request.
   *
   * <p>Stores the request body as a file in the upload directory and persists
   * its metadata using the Upload model.</p>
   *
   * @return JSON representation of the uploaded file record
   */
  @SneakyThrows
  public JsonObject upload() {
    // Generate a unique file name
    String fileName = AppUtils.generateRandomHex();
    // The stored name is random hex, never the client's file name, and files are grouped under a
    // date directory.
    File file = new File(Upload.createDateDirectory(), fileName);
    // Files.copy throws FileAlreadyExistsException if the target exists. It never overwrites.
    Files.copy(this.request.getInputStream(), file.toPath());

    String type = this.request.getHeader("r-type");
    Upload upload = new Upload(fileName, file, true);
    // With a single argument, isNoneBlank means "not blank". A missing r-type header leaves the
    // Upload's default type.
    if (StringUtils.isNoneBlank(type)) {
      upload.setType(UploadType.valueOf(type));
    }
    // The name header must be percent-encoded UTF-8. A missing header throws, and the body has
    // already been written to disk at that point.
    upload.setName(URLDecoder.decode(this.request.getHeader("r-file-name"), "UTF-8"));
    upload.setContentType(this.request.getHeader("r-file-type"));
    // The size comes from the stored file, not from any client header.
    upload.setSize(file.length());

    upload.save();
    return upload.toJson(JsonMode.SIMPLE);
  }

  /**
   * Download file with authorization check.
   *
   * <p>The current user must be the file's creator to perform the download operation.</p>
   *
   * @param currentUser the authenticated user performing the download
   * @param upload      the file upload model containing file metadata
   * @throws IllegalAccessError if current user is not the file creator
   */
  public void download(User currentUser, Upload upload) {
    // Only the creator, matched by userid, may download. IllegalAccessError is an Error, not an
    // Exception, so catch (Exception) blocks will not intercept it.
    if (!currentUser.getUserid().equals(upload.getCreator())) {
      throw new IllegalAccessError();
    }
    // This calls the inherited download(Upload) overload once ownership has been confirmed.
    download(upload);
  }
}
