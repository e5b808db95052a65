/*
 * Exposes the configured list of allowed upload file extensions, and lets admins, writers and
 * editors rename an upload within a transaction, logging the old and new names.
 */
package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.logging.Logger;

public class UploadController extends BaseController {

	private static final Logger logger = Logger.getLogger(UploadController.class.getName());

	public JsonArray getExtensions() {
		return Preference.UPLOAD_FILE_EXTENSIONS.getJsonArray();
	}

	@AccessControl2(roles = { Role.ADMIN, Role.WRITER, Role.EDITOR })
	@Transactional
	public void rename(User currentUser, Upload upload, JsonObject data) {
		// The old name is captured before setName so the log can show both names.
		var oldName = upload.getName();
		upload.setName(data.getString("name"));
		upload.save();
		logger.info(String.format("upload(%s)_renamed_from(%s)_to(%s)_by_%s", upload.getId(), oldName, upload.getName(), currentUser));
	}
}
