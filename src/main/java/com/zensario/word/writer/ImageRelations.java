package com.zensario.word.writer;

import com.zensario.book.domain.ExportType;
import com.zensario.epub.content.ImageExporter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The images of a Word document: each source (upload id, /r/image/get/ url or web url) is copied
 * once into word/media by the image exporter and related to the main document by the rels writer.
 */
public final class ImageRelations {

	private final ImageExporter images;
	private final RelsWriter rels;
	/**
	 * Keyed by source, so an image used several times gets one relationship and one copy.
	 */
	private final Map<String, String> relationIds = new HashMap<>();

	public ImageRelations(File target, RelsWriter rels) {
		this.images = new ImageExporter(target, ExportType.WORD);
		this.rels = rels;
	}

	/** The path of the copied image under word/, e.g. "media/image001.png". */
	private String documentPath(String src) {
		return "media/" + images.imagePath(src);
	}

	/** The relationship id of the image, registered on first use. */
	public String getRelationId(String src) {
		// rels.addImage runs only the first time a source is seen.
		return relationIds.computeIfAbsent(src, s -> rels.addImage(documentPath(s)));
	}

	/** Width and height in pixels, or null when the image cannot be read. */
	public int[] getImageSize(String src) {
		return rels.getImageSize(documentPath(src));
	}

	/** The file name of the copied image, e.g. "image001.png". */
	public String getImageName(String src) {
		String path = images.imagePath(src);
		// Without a slash, lastIndexOf gives -1 and the whole path is kept.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
