/*
 * Packs every regular file under a root directory into a zip, with entry names made relative to
 * the root and written with forward slashes. When mimetypeFirst is set, the root's "mimetype" file
 * is written first as an uncompressed entry, and files of that name are skipped during the
 * recursive walk. Otherwise files go in directory-listing order with default compression.
 */
package com.zensario.epub.content;

import com.zensario.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public class EpubZipper {
	
	private static final Logger log = Logger.getLogger(EpubZipper.class.getName());
	private final File rootDir;
	/**
	 * One copy buffer is reused by every addFile call, so a single instance should not zip
	 * concurrently.
	 */
	private final byte[] buffer = new byte[2048];
	private final boolean mimetypeFirst;
	
	public EpubZipper(File rootDir) {
		this(rootDir, false);
	}
	
	public EpubZipper(File rootDir, boolean mimetypeFirst) {
		this.rootDir = rootDir;
		this.mimetypeFirst = mimetypeFirst;
	}
	
	@SneakyThrows
	public void writeZip(File toFile) {
		ZipOutputStream zipStream = null;
		
		try {
			zipStream = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(toFile.toPath())));
			if (mimetypeFirst) {
				addFile(zipStream, new File(rootDir, "mimetype"));
			}
			addDirectory(zipStream, rootDir);
			// Closing inside the try lets a failure while finishing the archive reach the catch.
			// The quiet close in finally then handles only the early-failure case.
			zipStream.close();
		}
		catch (Exception ex) {
			// Failures are logged and rethrown so the caller does not treat a partial or empty zip as complete.
			log.log(Level.SEVERE, ex.getMessage(), ex);
			throw ex;
		}
		finally {
			AppUtils.textHelper.closeQuietly(zipStream);
		}
	}
	
	private void addDirectory(ZipOutputStream zip, File fromDir) {
		// listFiles gives null for a non-directory or an I/O error, and such a directory adds
		// nothing.
		File[] children = fromDir.listFiles();
		if (children == null) {
			return;
		}
		for (File file: children) {
			if (file.isDirectory()) {
				addDirectory(zip, file);
			}
			else if (!mimetypeFirst || !file.getName().equals("mimetype")) {
				addFile(zip, file);
			}
		}
	}
	
	@SneakyThrows
	private void addFile(ZipOutputStream zip, File file) {
		BufferedInputStream input = null;
		
		try {
			input = new BufferedInputStream(Files.newInputStream(file.toPath()), 2048);
			// For root /tmp/book and file /tmp/book/OPS/a.xhtml, this yields "/OPS/a.xhtml", and
			// the next two steps turn it into "OPS/a.xhtml".
			String filename = file.getAbsolutePath().replaceAll(Pattern.quote(rootDir.getAbsolutePath()), "");
			// use forward slashes without a leading slash
			filename = filename.replaceAll(Pattern.quote("\\"), "/");
			filename = filename.replaceAll("^/", "");
			
			ZipEntry entry = new ZipEntry(filename);
			if (mimetypeFirst && file.getName().equals("mimetype")) {
				// A STORED entry needs its size, compressed size and CRC set before putNextEntry,
				// or ZipOutputStream rejects it.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(file.length());
				entry.setCompressedSize(file.length());
				entry.setCrc(FileUtils.checksumCRC32(file));
			}
			zip.putNextEntry(entry);
			int bytes;
			while ((bytes = input.read(buffer, 0, 2048)) != -1) {
				zip.write(buffer, 0, bytes);
			}
		}
		finally {
			AppUtils.textHelper.closeQuietly(input);
		}
	}
}
