/*
 * A scheduled task that moves older log files into one zip archive per month and then deletes the
 * originals. execute lists the log directory, parses a yyyy-MM month out of each rotated file
 * name, and groups files older than last month in the filesByMonth map. Each group goes to
 * compressMonth, which writes the entries through addToArchive. Any failure is logged in execute,
 * and the map is emptied after every run.
 */
package com.zensario.base.tool.log;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.util.FileIoUtils;
import com.zensario.util.FileOps;
import com.zensario.util.MfDate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * saves log files into archive files
 * 3rabbitz_log_files.YYYY-MM.zip
 */
public class LogFileCompressor extends SafeTask {
	
	private static final Logger LOGGER = Logger.getLogger(LogFileCompressor.class.getName());
	/**
	 * Copy buffer reused for every file added to an archive.
	 */
	private final byte[] buffer = new byte[2048];
	/**
	 * Holds last month as yyyy-MM, not the current one; only files from months strictly before it
	 * are archived.
	 */
	private String currentMonth;
	/**
	 * Insertion-ordered, so archives are written in the order each month is first met in the
	 * sorted listing.
	 */
	private final Map<String, List<File>> filesByMonth = new LinkedHashMap<>();
	private final LogFileLister fileLister = new LogFileLister();

	@Override
	protected final void execute() {

		try {

			// keep the files of the current and the last month uncompressed

			GregorianCalendar calendar = new GregorianCalendar();
			calendar.add(Calendar.MONTH, -1); // last month
			// The first seven characters of the date text give yyyy-MM, whose string order matches
			// calendar order for the compareTo below.
			currentMonth = new MfDate(calendar).toString().substring(0, 7); // yyyy-MM

			// sort files by month

			for (File file : fileLister.listLogFiles(false)) {
				String month = null;
				String fileName = file.getName();
				if (fileName.startsWith("catalina") || fileName.startsWith("localhost") || fileName.endsWith(".log")) {
					int firstDot = fileName.indexOf(".");
					int lastDash = fileName.lastIndexOf("-");
					// For catalina.yyyy-MM-dd.log the first dot is at 8 and the last dash at 16,
					// giving 8; a name with no dot and no dash gives 0 and is skipped.
					int dateLength = lastDash - firstDot;
					if (dateLength != 8) { // not yyyy-MM-dd
						continue;
					}
					// In that example this takes characters 9 to 15, which is yyyy-MM.
					month = fileName.substring(firstDot + 1, lastDash);
				}
				// Names that fail the prefix or suffix test, such as the zip archives, keep a null
				// month and are never grouped.
				if (month != null && month.compareTo(currentMonth) < 0) {
					filesByMonth.computeIfAbsent(month, (key) -> {
						return new ArrayList<>();
					}).add(file);
				}
			}

			// create archive files

			for (Map.Entry<String, List<File>> entry : filesByMonth.entrySet()) {
				// compressMonth throws on failure, which skips the delete loop so that month's
				// source files survive and stops the remaining months.
				compressMonth(entry.getKey(), entry.getValue());
				for (File file : entry.getValue()) {
					FileOps.deleteFile(file);
				}
				LOGGER.info("3rabbitz_log_files_are_compressed_" + entry.getKey());
			}

		}
		catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "log_files_compression_failed", e);
		}
		finally {
			// Empties the instance map so the next run does not carry over entries from this one.
			filesByMonth.clear();
		}

	}

	private void compressMonth(final String month, final List<File> logFiles) {

		ZipOutputStream stream = null;
		File zip = null;
		try {

			zip = Preference.LOG_DIRECTORY.getFile("3rabbitz_log_files." + month + ".zip");
			if (zip.exists()) {
				return;
			}

			stream = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zip.toPath())));
			for (File logFile : logFiles) {
				addToArchive(stream, logFile);
			}
			stream.close();

		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			// On error the partial archive is closed and deleted, and the wrapped exception ends
			// execute's loop.
			FileIoUtils.closeQuietly(stream);
			if (zip != null) {
				zip.delete();
			}
			throw new IllegalStateException(e);
		}
		finally {
			FileIoUtils.closeQuietly(stream);
		}

	}

	private void addToArchive(final ZipOutputStream stream, final File source) throws IOException {

		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(Files.newInputStream(source.toPath()), buffer.length);
			String name = source.getName();
			// Each entry holds only the bare file name; putNextEntry also closes the previous
			// entry.
			stream.putNextEntry(new ZipEntry(name));
			int count;
			while ((count = in.read(buffer, 0, buffer.length)) != -1) {
				stream.write(buffer, 0, count);
			}
		}
		finally {
			FileIoUtils.closeQuietly(in);
		}

	}

}
