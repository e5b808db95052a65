package com.zensario.word.writer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * The relationships of the main document (word/_rels/document.xml.rels): the fixed parts, then
 * every image the body added, each under its own rId.
 */
public final class RelsWriter {

	private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

	private final File target;
	private final Map<String, String[]> relations = new LinkedHashMap<>();
	private final Map<String, String> imageIds = new LinkedHashMap<>();
	private final Map<String, int[]> imageSizes = new LinkedHashMap<>();

	public RelsWriter(File target) {
		this.target = target;
		add(REL + "customXml", "../customXml/item1.xml");
		add(REL + "numbering", "numbering.xml");
		add(REL + "styles", "styles.xml");
		add("http://schemas.microsoft.com/office/2007/relationships/stylesWithEffects", "stylesWithEffects.xml");
		add(REL + "settings", "settings.xml");
		add(REL + "webSettings", "webSettings.xml");
		add(REL + "fontTable", "fontTable.xml");
		add(REL + "theme", "theme/theme1.xml");
	}

	private String add(String type, String targetPath) {
		String id = "rId" + (relations.size() + 1);
		relations.put(id, new String[]{type, targetPath});
		return id;
	}

	/**
	 * The rId of an image stored in the package at documentPath (relative to word/, e.g.
	 * "media/image001.png"), registered on first use.
	 */
	public String addImage(String documentPath) {
		return imageIds.computeIfAbsent(documentPath, p -> add(REL + "image", p));
	}

	/** Width and height in pixels of an image under word/, or null when it cannot be read. */
	public int[] getImageSize(String documentPath) {
		if (imageSizes.containsKey(documentPath)) {
			return imageSizes.get(documentPath);
		}
		int[] size = null;
		try {
			BufferedImage image = ImageIO.read(new File(target, "word/" + documentPath));
			if (image != null) {
				size = new int[]{image.getWidth(), image.getHeight()};
				image.flush();
			}
		} catch (IOException e) {
			size = null;
		}
		imageSizes.put(documentPath, size);
		return size;
	}

	public void write(File target) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n")
			.append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
		for (Map.Entry<String, String[]> relation : relations.entrySet()) {
			String[] value = relation.getValue();
			sb.append("<Relationship Id=\"").append(relation.getKey()).append("\" Type=\"").append(value[0])
				.append("\" Target=\"").append(StringEscapeUtils.escapeXml10(value[1])).append("\"/>");
		}
		sb.append("</Relationships>");
		FileUtils.writeStringToFile(new File(target, "word/_rels/document.xml.rels"), sb.toString(), StandardCharsets.UTF_8);
	}
}
