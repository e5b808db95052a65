/*
 * Copies images referenced by URL into an export directory and returns their relative locations,
 * caching one entry per normalized URL so each source is copied once. A source is a file under the
 * home web directory, a download, or a stored upload looked up by id. Any URL that cannot be
 * resolved maps to one shared placeholder image. Locations are numbered in order of first use, and
 * imageSize reads dimensions lazily from the copied file.
 */
package com.zensario.epub.content;

import com.zensario.ErrorType;
import com.zensario.base.domain.Upload;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.render.ImageDownloader;
import com.zensario.epub.css.CoverImage;
import com.zensario.model.ModelQueries;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

/**
 * exports images copied from uploads and downloaded
 */
public class ImageExporter {
	
	private static final Logger log = Logger.getLogger(ImageExporter.class.getName());
	
	private final File outputDir;
	private final ExportType exportType;
	/**
	 * Keyed by normalized URL. Its size also drives numbering, and the shared placeholder may
	 * appear here under several URLs.
	 */
	private final Map<String,CoverImage> imagesByUrl = new HashMap<>();
	private CoverImage unavailableImage;

	public ImageExporter(File output) {
		this(output, ExportType.EPUB);
	}
	
	public ImageExporter(File output, ExportType exportType) {
		// HTML output goes straight into the given directory, EPUB output into OPS, and any other
		// type into word/media.
		if (exportType == ExportType.HTML) {
			this.outputDir = output;
		}
		else {
			this.outputDir = new File(output, exportType == ExportType.EPUB ? "OPS" : "word/media");
		}
		this.exportType = exportType;
	}

	public String imagePath(String imageUrl) {
		CoverImage image = findOrCreateImage(imageUrl);
		if (image == null) {
			return "";
		}
		else {
			return image.getLocation();
		}
	}
	
	public int[] imageSize(String imageUrl) {
		CoverImage image = findOrCreateImage(imageUrl);
		if (image == null) {
			throw new IllegalStateException("cannot_find_image_for_" + imageUrl);
		}
		// Dimensions are read once from the copied file and then kept on the entry. If reading
		// fails, for example because ImageIO returns null for an unknown format, an
		// UNSUPPORTED_IMAGE error is recorded and the stored size is returned as it is.
		if (!image.hasSize()) {
			BufferedImage bufferedImage = null;
			try {
				bufferedImage = ImageIO.read(new File(outputDir, image.getLocation()));
				image.setSize(bufferedImage.getWidth(), bufferedImage.getHeight());
			}
			catch (Exception ex) {
				NumberingContext.currentContext().addError(ErrorType.UNSUPPORTED_IMAGE);
			}
			finally {
				if (bufferedImage != null)
					bufferedImage.flush();
			}
		}
		return image.getSize();
	}
	
	private CoverImage findOrCreateImage(String imageUrl) {
		// A relative upload URL such as "/r/image/get/abc" becomes the upload id "abc", while
		// absolute URLs stay unchanged.
		if (!imageUrl.startsWith("http")) {
			imageUrl = imageUrl.replace("/r/image/get/", "");
		}
		
		CoverImage image = imagesByUrl.get(imageUrl);
		if (image == null) {
			File uploadFile = null;
			String contentType = null;
			if (imageUrl.startsWith("http")) {
				// The server's own resource images are read from the home web directory instead of
				// being downloaded, and are assumed to be PNG.
				if (imageUrl.contains("/resource/image/")) {
					int pos = imageUrl.indexOf("/resource/image/");
					uploadFile = webFile(imageUrl.substring(pos));
					contentType = "image/png";
				}
				else {
					ImageDownloader downloader = new ImageDownloader();
					uploadFile = downloader.downloadToTempFile(imageUrl);
					contentType = downloader.getContentType();
				}
			}
			else {
				Upload upload = ModelQueries.findById(Upload.class, imageUrl);
				if (upload != null) {
					uploadFile = upload.getFile();
					contentType = upload.getContentType();
				}
			}
			if (uploadFile != null) {
				// The entry is cached before the copy, so a failed copy is logged but the location
				// is still handed out.
				image = newImageEntry(contentType);
				imagesByUrl.put(imageUrl, image);
				try {
					FileUtils.copyFile(uploadFile, new File(outputDir, image.getLocation()));
				}
				catch (IOException ex) {
					log.log(Level.SEVERE, ex.getMessage(), ex);
				}
			}
			else {
				image = unavailableImageFor(imageUrl);
			}
		}
		return image;
	}
	
	public Collection<CoverImage> getImages() {
		return imagesByUrl.values();
	}
	
	private CoverImage newImageEntry(String contentType) {
		String prefix = (exportType == ExportType.EPUB || exportType == ExportType.HTML) ? "images/image" : "image";
		// The number is taken before insertion, so the twelfth entry in an EPUB export becomes
		// "images/image012" plus an extension.
		int num = imagesByUrl.size() + 1;
		if (num < 10) {
			prefix += "00";
		}
		else if (num < 100) {
			prefix += "0";
		}
		String location = prefix + num;
		// The extension is the subtype of the content type, so "image/jpeg" gives ".jpeg", and
		// other content types give no extension.
		if (contentType != null && contentType.startsWith("image/")) {
			location += "." + contentType.substring(6);
		}
		
		return new CoverImage(location, contentType);
	}
	
	private static File webFile(String path) {
		File webDir = new File(AppUtils.getHomeProperty() + "/web");
		File file = new File(AppUtils.getHomeProperty() + "/web" + path);
		try {
			String base = webDir.getCanonicalPath();
			// Canonical paths resolve any "../" segments, and only files inside the web directory
			// are returned. The trailing separator keeps a sibling such as "web2" from matching.
			if (file.getCanonicalPath().startsWith(base + File.separator)) {
				return file;
			}
		}
		catch (IOException ex) {
			log.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return null;
	}
	
	private CoverImage unavailableImageFor(String imageUrl) {
		// After its first creation, the placeholder is reused and only registered under the new
		// URL.
		if (unavailableImage != null) {
			imagesByUrl.put(imageUrl, unavailableImage);
			return unavailableImage;
		}
		File templateFile = new File(System.getProperty("3rabbitz.home") + "/web/resource/image/unavailable_image.png");
		unavailableImage = newImageEntry("image/png");
		imagesByUrl.put(imageUrl, unavailableImage);
		try {
			FileUtils.copyFile(templateFile, new File(outputDir, unavailableImage.getLocation()));
		}
		catch (IOException ex) {
			log.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return unavailableImage;
	}

	public void copyImageIfMissing(String filename, String sourcePath) {
		// Copies go into images/ under the output directory, which matches the "../images/" URLs
		// written into the stylesheet.
		File targetFile = new File(outputDir, "images/" + filename);
		if (targetFile.exists()) {
			return;
		}
		File sourceFile = webFile(sourcePath);
		// A source path that leaves the web directory or names a missing file copies nothing.
		if (sourceFile == null || !sourceFile.exists()) {
			return;
		}
		try {
			FileUtils.copyFile(sourceFile, targetFile);
		}
		catch (IOException ex) {
			log.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
}
