/*
 * An admin-only page and action delete visit files older than a given date. The files sit under
 * the visit directory in year and month directories, and each file name carries the day at
 * characters 6 to 8.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.util.FileOps;

import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class VisitFileManagerController extends BaseController {
	private static final Logger logger = Logger.getLogger(VisitFileManagerController.class.getName());

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		return new ViewResult("VisitFileManager");
	}
	
	@AccessControl2(roles = Role.ADMIN)
	public void removeBefore(String beforeDate) {
		logger.info(String.format("visit_files_removed_before(%s)_by_%s", beforeDate, currentUser()));
		
		// beforeDate is read as yyyyMMdd. All comparisons are on strings, so directory and file
		// names must be zero-padded to the same widths for the ordering to hold.
		final String year = beforeDate.substring(0, 4);
		final String month = beforeDate.substring(4, 6);
		final String day = beforeDate.substring(6, 8);
		FileOps.forEachFile(Preference.DB_DIR.getDirectory("visit").listFiles(), yearDir -> {
			if (!yearDir.isDirectory()) {
				return;
			}
			int c = yearDir.getName().compareTo(year);
			// Years before the cutoff are deleted whole, the cutoff year is descended into, and
			// later years are kept. Months follow the same rule.
			if (c < 0) {
				FileUtils.deleteQuietly(yearDir);
			} else if (c == 0) {
				FileOps.forEachFile(yearDir.listFiles(), monthDir -> {
					if (!monthDir.isDirectory()) {
						return;
					}
					int c2 = monthDir.getName().compareTo(month);
					if (c2 < 0) {
						FileUtils.deleteQuietly(monthDir);
					} else if (c2 == 0) {
						FileOps.forEachFile(monthDir.listFiles(), file -> {
							if (!file.isFile()) {
								return;
							}
							// Unlike years and months, the cutoff day itself is deleted too, since
							// the test is less than or equal.
							if (file.getName().substring(6, 8).compareTo(day) <= 0) {
								FileUtils.deleteQuietly(file);
							}
						});
						// Month and year directories emptied by this pass are then removed.
						FileOps.deleteIfEmptyDirectory(monthDir);
					}
				});
				FileOps.deleteIfEmptyDirectory(yearDir);
			}
		});
	}
}
