package com.zensario.app.controller;

import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.web.upload.ImageUpload;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

/**
 * Controller for clipboard-based file upload operations.
 *
 * <p>This controller handles file uploads via clipboard paste operations.</p>
 */
public class ClipboardController extends BaseController {

  /**
   * Upload file from clipboard data.
   *
   * <p>Processes file data pasted from clipboard and creates an upload record.</p>
   *
   * @param parameters request parameters containing 'type' and file data
   * @return JsonObject representing the created upload
   */
  public JsonObject load(JsonObject parameters) {
    // Enum.valueOf throws IllegalArgumentException for an unknown type name, and
    // NullPointerException when "type" is absent.
    UploadType type = UploadType.valueOf(parameters.getString("type"));
    // The file data travels inside the same parameters object, not as a separate request body.
    Upload upload = new ImageUpload().createUpload(type, parameters);
    return upload.toJson(JsonMode.SIMPLE);
  }
}
