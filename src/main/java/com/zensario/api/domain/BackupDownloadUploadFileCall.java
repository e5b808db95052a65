/*
 * Sends the upload-directory file named by the JSON body's path and name. Nothing is sent for a
 * missing body or file, or for a name resolving to the directory itself or outside it.
 */
package com.zensario.api.domain;

import com.zensario.base.domain.Preference;
import com.zensario.json.JsonObject;

import java.io.File;
import java.io.IOException;

public class BackupDownloadUploadFileCall extends ApiRequestHandler {
	@Override
	public void execute() {
		JsonObject json = getJsonBody();
		if (json == null) {
			return;
		}

		String path = json.getString("path");
		String name = json.getString("name");

		File file = Preference.UPLOAD_DIR.getDirectory(path + "/" + name);
		try {
			// Canonical paths resolve ".." and symbolic links before the containment check.
			File base = Preference.UPLOAD_DIR.getDirectory("").getCanonicalFile();
			File target = file.getCanonicalFile();
			if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
				return;
			}
		} catch (IOException e) {
			return;
		}
		if (file.exists()) {
			sendFileWithType(file, null, false);
		}
	}
}
