/*
 * Fetches images over HTTP or HTTPS into local files, either as a registered temporary file or as
 * a stored Upload. Both public entry points go through download. download also records the
 * response Content-Type in an instance field that getContentType reads back, so that value belongs
 * to the latest download on this instance.
 */
package com.zensario.book.domain.render;

import com.zensario.ErrorType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Upload;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageDownloader {
	
	private static final Logger logger = Logger.getLogger(ImageDownloader.class.getName());
	
	private String contentType;
	
	/**
	 * Download an image to a temporary file.
	 */
	public final File downloadToTempFile(String url) {
		// The file is named by a random hex string in the temp directory. It is registered with
		// the NumberingContext and returned even when the download fails.
		final File tempFile = new File(Preference.IO_TEMP_DIR.getDirectory(), AppUtils.generateRandomHex());
		try {
			download(url, tempFile);
		} catch (Exception e) {
			logger.log(Level.WARNING, "unavailable_image: " + url, e);
			NumberingContext.currentContext().addError(ErrorType.UNAVAILABLE_IMAGE);
		}
		NumberingContext.currentContext().addTempFile(tempFile);
		return tempFile;
	}
	
	/**
	 * Download an image into a new stored upload.
	 */
	public final Upload uploadFromUrl(String url) throws IOException {
		final String storageName = AppUtils.generateRandomHex();
		final File storageFile = Upload.resolveTargetFile(storageName);
		download(url, storageFile);
		final Upload up = new Upload(storageName, storageFile, true);
		up.setId(storageName);
		up.setSize(storageFile.length());
		up.setContentType(getContentType());
		up.insert();
		return up;
	}
	
	/** Download an image into a local File. */
	private void download(String url, File saveTo) throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			final URL source = new URL(url);
			final String protocol = source.getProtocol();
			// Only http and https are accepted; any other scheme fails before a connection is
			// opened.
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
				throw new IOException("unsupported protocol: " + protocol);
			}
			final URLConnection connection = source.openConnection();
			contentType = connection.getHeaderField("Content-Type");
			in = new BufferedInputStream(connection.getInputStream());
			out = new BufferedOutputStream(Files.newOutputStream(saveTo.toPath()));
			int count;
			// Copies the response in chunks of 1024 bytes until read reports the end of the
			// stream.
			final byte data[] = new byte[1024];
			while ((count = in.read(data)) != -1) {
				out.write(data, 0, count);
			}
		} finally {
			AppUtils.textHelper.closeQuietly(in, out);
		}
	}
	
	/** Get the Content-Type of the downloaded image, without its parameters. */
	public final String getContentType() {
		if (contentType == null) {
			return null;
		}
		// Cuts at the last semicolon, so image/png; charset=x gives image/png.
		int index = contentType.lastIndexOf(";");
		if (index == -1) {
			return contentType;
		}
		return contentType.substring(0, index);
	}
}
