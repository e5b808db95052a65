/*
 * Rebuilds visual pages from an XML export: each page element's known properties are copied onto a
 * new VisualPage, image keys in its content are rewritten through the ImageImporter, and the page
 * is saved. The pair of the file's page id and the saved page id is then recorded in the
 * BookImporter session. The saved ids, in document order, become the book's visual page list.
 */
package com.zensario.book.tool;

import com.zensario.book.domain.Book;
import com.zensario.book.imports.BookImporter;
import com.zensario.visual.domain.VisualPage;
import com.zensario.visual.domain.VisualPageType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PageImporter {

	private final ImageImporter resourceMapper;
	private final BookImporter importSession;
	private static final Logger logger = Logger.getLogger(PageImporter.class.getName());

	PageImporter(BookImporter importSession, ImageImporter resourceMapper) {
		this.importSession = importSession;
		this.resourceMapper = resourceMapper;
	}
	
	/**
	 * Pages are numbered by position among all page elements under root, so the first gets R_SORT
	 * 1. The book's visual page ids are replaced by the list collected here, not appended to.
	 */
	final void importPages(Book book, Element root) {
		NodeList pages = root.getElementsByTagName("page"); //先建立PAGE
		List<String> docIds = new ArrayList<>();
		for (int i = 0; i < pages.getLength(); i++) {
			Element pageEl = (Element) pages.item(i);
			String id = pageEl.getAttribute("id");
			VisualPage page = new VisualPage();
			Element properties = (Element) pageEl.getElementsByTagName("properties").item(0);
			NodeList propertyList = properties.getElementsByTagName("property");
			for (int j = 0; j < propertyList.getLength(); j++) {//設定所有的property
				Element property = (Element) propertyList.item(j);
				String name = property.getAttribute("name");
				// Attribute values are unescaped once more after DOM parsing, so a doubly escaped
				// value such as "&amp;lt;" ends as "<".
				String value = StringEscapeUtils.unescapeXml(property.getAttribute("value"));
				// Property names outside these five are ignored; a type value that is not the
				// exact name of a VisualPageType constant makes valueOf throw
				// IllegalArgumentException.
				switch (name) {
				case "title":
					page.setTitle(value);
					break;
				case "config":
					page.setConfigValue(value);
					break;
				case "type":
					if(StringUtils.isNotBlank(value))
						page.setType(VisualPageType.valueOf(value));
					break;
				case "creator":
					page.setCreator(value);
					break;
				case "parent_id":
					if(StringUtils.isNotBlank(value))
						page.setAttribute("R_PARENT_ID",value);
					break;
				}
			}
			Element content = (Element) pageEl.getElementsByTagName("content").item(0);
			
			String html = content.getTextContent();
			
			//將 html中的image key都拿出來
			List<String> imageKeys = new ArrayList<>();
			// Each match leads to the next quoted string: for "image":"abc" the match is at 0, the
			// opening quote at 8 and the closing quote at 12, which gives the key abc.
			int imgIndx = html.indexOf("\"image\":");
			while(imgIndx != -1){
				int idIndx = html.indexOf("\"", imgIndx+8);
				int endIndx = html.indexOf("\"", idIndx + 1);
				String imgKey = html.substring(idIndx+1, endIndx);
				imageKeys.add(imgKey);
				imgIndx = html.indexOf("\"image\":", endIndx);
			}
			
			//將原始 image key 都換成新的 key
			for(String key: imageKeys) {
				// When the mapper returns null the key is left unchanged; otherwise every
				// occurrence of the key in the content is replaced.
				String replacement = this.resourceMapper.newIdFor(key);
				if(replacement != null) html = html.replaceAll(key, replacement);
			}
			
			page.setContent(html);
			page.setAttribute("R_SORT", i + 1);
			page.setAttribute("R_BOOK_ID", book.getId());
			page.save();
			logger.fine("visual_page: " + page.getTitle() + " " +page.getId() + " is imported.");
			this.importSession.putMapping(id, page.getId());
			docIds.add(page.getId());
		}
		book.setVisualPageIds(docIds.toArray(new String[0]));
	}
}
