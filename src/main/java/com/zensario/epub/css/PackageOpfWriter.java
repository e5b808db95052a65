package com.zensario.epub.css;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.epub.content.ImageExporter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Writes OPS/book.opf: the metadata, a manifest of every file under OPS and the spine (cover
 * page, navigation, then the chapters in the order they were added).
 */
public final class PackageOpfWriter {

	/**
	 * Only a file with exactly this name under OPS gets the cover_page id and the first spine
	 * entry.
	 */
	private static final String COVER_PAGE = "rabbitz_cover.xhtml";

	private final Book book;
	private final CoverImage coverImage;
	private final List<String> chapters = new ArrayList<>();

	public PackageOpfWriter(Book book, CoverImage coverImage, ImageExporter imageExporter) {
		this.book = book;
		this.coverImage = coverImage;
	}

	/** Adds a chapter file name (without ".xhtml") to the reading order. */
	public void addChapter(String fileName) {
		// A name added twice keeps its first position, so each chapter appears once in the spine.
		if (!chapters.contains(fileName)) {
			chapters.add(fileName);
		}
	}

	/** A stable identifier derived from the book id. */
	static String identifierOf(Book book) {
		// nameUUIDFromBytes hashes the bytes, so the same book id always gives the same identifier
		// across exports. The NCX dtb:uid reuses it.
		return "urn:uuid:" + UUID.nameUUIDFromBytes(String.valueOf(book.getId()).getBytes(StandardCharsets.UTF_8));
	}

	public void write(File rootDir) throws IOException {
		File opsDir = new File(rootDir, "OPS");
		Locale locale = book.getLocale();
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
			.append("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"book_id\">\n")
			.append("<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n")
			.append("<dc:identifier id=\"book_id\">").append(XhtmlPage.escape(identifierOf(book))).append("</dc:identifier>\n")
			.append("<dc:title>").append(XhtmlPage.escape(book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD))).append("</dc:title>\n")
			.append("<dc:language>").append(locale == null ? "en" : locale.toLanguageTag()).append("</dc:language>\n");
		String author = book.formatAuthor(TextMode.PLAIN);
		if (StringUtils.isNotBlank(author)) {
			sb.append("<dc:creator>").append(XhtmlPage.escape(author)).append("</dc:creator>\n");
		}
		// Instant prints in UTC with a trailing Z. Truncating drops the fraction, giving the
		// CCYY-MM-DDThh:mm:ssZ form that EPUB 3 requires.
		sb.append("<meta property=\"dcterms:modified\">").append(Instant.now().truncatedTo(ChronoUnit.SECONDS)).append("</meta>\n");
		if (coverImage != null) {
			sb.append("<meta name=\"cover\" content=\"cover_image\"/>\n");
		}
		sb.append("</metadata>\n<manifest>\n");

		List<String> paths = new ArrayList<>();
		// Only files present under OPS at this moment are listed. Anything written later is
		// missing from the manifest.
		collect(opsDir, "", paths);
		int n = 0;
		for (String path : paths) {
			// The package document does not list itself.
			if (path.equals("book.opf")) {
				continue;
			}
			String id;
			String properties = null;
			if (path.equals("nav.xhtml")) {
				id = "nav";
				properties = "nav";
			} else if (path.equals("toc.ncx")) {
				id = "ncx";
			} else if (path.equals(COVER_PAGE)) {
				id = "cover_page";
			} else if (coverImage != null && path.equals(coverImage.getLocation())) {
				id = "cover_image";
				properties = "cover-image";
			} else if (path.endsWith(".xhtml") && chapters.contains(path.substring(0, path.length() - 6))) {
				// The id comes from the addChapter order, so the third file added is c_3 and
				// matches the spine refs below. Other files get item_1, item_2, and so on in
				// sorted path order.
				id = "c_" + (chapters.indexOf(path.substring(0, path.length() - 6)) + 1);
			} else {
				id = "item_" + (++n);
			}
			sb.append("<item id=\"").append(id).append("\" href=\"").append(XhtmlPage.escape(path))
				.append("\" media-type=\"").append(mediaType(path)).append("\"");
			if (properties != null) {
				sb.append(" properties=\"").append(properties).append("\"");
			}
			sb.append("/>\n");
		}
		sb.append("</manifest>\n<spine toc=\"ncx\">\n");
		// The spine refers only to files that exist. Navigation is non-linear: it is listed but
		// lies outside the reading order.
		if (new File(opsDir, COVER_PAGE).exists()) {
			sb.append("<itemref idref=\"cover_page\"/>\n");
		}
		if (new File(opsDir, "nav.xhtml").exists()) {
			sb.append("<itemref idref=\"nav\" linear=\"no\"/>\n");
		}
		for (int i = 0; i < chapters.size(); i++) {
			if (new File(opsDir, chapters.get(i) + ".xhtml").exists()) {
				sb.append("<itemref idref=\"c_").append(i + 1).append("\"/>\n");
			}
		}
		sb.append("</spine>\n</package>\n");
		FileUtils.writeStringToFile(new File(opsDir, "book.opf"), sb.toString(), StandardCharsets.UTF_8);
	}

	private static void collect(File dir, String prefix, List<String> paths) {
		File[] files = dir.listFiles();
		// listFiles gives null when the folder is missing or unreadable, and that part of the
		// manifest is then empty.
		if (files == null) {
			return;
		}
		// Sorting keeps the manifest order and the item_ numbers the same on every run for the
		// same files.
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file, prefix + file.getName() + "/", paths);
			} else {
				paths.add(prefix + file.getName());
			}
		}
	}

	private static String mediaType(String path) {
		// The extension is the text after the last dot, lower-cased, so "PNG" matches "png". A
		// name without a dot tests the whole path and falls to octet-stream.
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
			case "xhtml": return "application/xhtml+xml";
			case "ncx": return "application/x-dtbncx+xml";
			case "css": return "text/css";
			case "png": return "image/png";
			case "jpg":
			case "jpeg": return "image/jpeg";
			case "gif": return "image/gif";
			case "svg":
			case "svg+xml": return "image/svg+xml";
			case "webp": return "image/webp";
			case "woff2": return "font/woff2";
			case "woff": return "font/woff";
			case "ttf": return "font/ttf";
			case "otf": return "font/otf";
			case "js": return "application/javascript";
			default: return "application/octet-stream";
		}
	}
}
