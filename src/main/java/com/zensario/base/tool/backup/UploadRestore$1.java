package com.zensario.base.tool.backup;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.scheduler.SafeTask;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Copies the upload directory from the backup location into the database directory.
 */
class UploadRestore$1 extends SafeTask {
	private UploadRestore owner;

	UploadRestore$1(UploadRestore restore) {
		super();
		this.owner = restore;
	}

	@Override
	public final void execute() {
		File src = Preference.BACKUP_DIR.getDirectory("upload");
		File dst = Preference.DB_DIR.getDirectory("upload");

		try {
			// Existing files with the same names are overwritten; files found only in the
			// destination stay.
			FileUtils.copyDirectory(src, dst);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
