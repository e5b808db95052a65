/*
 * Turns a picture paragraph into an "image" block. The first run or insertion whose relationship
 * id resolves through the importer to a resource supplies the upload id as content, along with
 * file mode, width and height.
 */
package com.zensario.book.imports.word;

import com.zensario.util.AppUtils;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class ImageBlock extends WordBlock {
	ImageBlock(DocxImporter importer, Element paragraph) {
		super("image", paragraph);
		ImageResource resource = null;
		NodeList children = paragraph.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Element element = (Element) children.item(i);
			final String tagName = element.getTagName();
			if (tagName.equals("w:r") || tagName.equals("w:ins")) {
				String relationId;
				NodeList imageNodes = element.getElementsByTagName("a:blip");
				relationId = AppUtils.pageHelper.firstAttribute(imageNodes, "r:embed");
				// Falls back from the a:blip r:embed attribute to v:imagedata r:id when the first
				// is blank.
				if (StringUtils.isBlank(relationId)) {
					imageNodes = element.getElementsByTagName("v:imagedata");
					relationId = AppUtils.pageHelper.firstAttribute(imageNodes, "r:id");
				}
				resource = importer.getRelationship(relationId);
				if (resource != null) {
					break;
				}
			}
		}

		// With no resource found, the block gets no content or image attributes, but indent is
		// still applied.
		if (resource != null) {
			setStyle(resource.getUpload().getId());
			putAttribute("mode", "file");
			putAttribute("width", resource.width);
			putAttribute("height", resource.height);
		}

		applyIndent(importer, paragraph);
	}
}
