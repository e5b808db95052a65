/*
 * Accepts file names that start with the prefix a new BaseBackup reports.
 */
package com.zensario.base.tool.backup;

import java.io.File;
import java.io.FilenameFilter;

public final
class BaseBackupFilter implements FilenameFilter {
	@Override
	public final boolean accept(File dir, String name) {
		return name.startsWith(new BaseBackup().getPrefix());
	}
}
