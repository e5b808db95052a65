/*
 * Rebuilds chapters and their elements from the chapter nodes of a parsed book XML. parseChapters
 * makes detached Chapter objects that keep the XML ids, the parent and reference ids, and the
 * timestamps, without touching the registry. importChapters instead adds each chapter to the book
 * in document order and records old-to-new ids for chapters and elements in the BookImporter. It
 * also hands the registry chapters with parent or reference ids and elements with includes or
 * internal references, and batch-saves each chapter's elements. Image ids inside element content
 * are swapped for the new ids known to ImageImporter, so images must be imported first.
 */
package com.zensario.book.tool;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.imports.BookImporter;
import com.zensario.model.executor.BatchWriter;
import com.zensario.theme.StyleType;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static java.util.regex.Pattern.quote;
import static org.apache.commons.text.StringEscapeUtils.unescapeXml;

/**
 * import book chapters from the xml document
 */
class ChapterImporter {

    private static final Logger log = Logger.getLogger(ChapterImporter.class.getName());

    private final BookImporter idRegistry;
    /**
     * Source of new image ids; its mapping is filled only by importImages.
     */
    private final ImageImporter imageImporter;

    ChapterImporter(final BookImporter idRegistry, final ImageImporter imageImporter) {
        this.idRegistry = idRegistry;
        this.imageImporter = imageImporter;
    }

    final List<Chapter> parseChapters(final Element bookPropsElement) {

        final List<Chapter> chapters = new ArrayList<>();
        // getElementsByTagName returns all descendant chapter nodes in document order, nested ones
        // included.
        final NodeList chaptersList = bookPropsElement.getElementsByTagName("chapter");

        for (int i = 0; i < chaptersList.getLength(); i++) {
            // Passing true keeps the XML id and timestamps and stores parent and reference ids
            // directly, with no registry calls.
            chapters.add(parseChapter(((Element) chaptersList.item(i)), true));
        }
        return chapters;
    }

    final void importChapters(final Book book, final Element bookPropsElement) {

        final NodeList chaptersList = bookPropsElement.getElementsByTagName("chapter");
        final List<String> chapterIds = new ArrayList<>();

        // save chapters
        for (int i = 0; i < chaptersList.getLength(); i++) {
            // chapter node
            final Element chapterElement = ((Element) chaptersList.item(i));

            final Chapter newChapter = parseChapter(chapterElement, false);
            // Sort positions are 1-based and follow document order, so the third chapter node gets
            // R_SORT 3.
            newChapter.setAttribute("R_SORT", i + 1);

            book.addChapter(newChapter);

            log.fine("chapter: " + newChapter + " is imported.");

            // store id
            idRegistry.putMapping(chapterElement.getAttribute("id"), newChapter.getId());

            // Chapter order is built from the ids read after book.addChapter and is applied to the
            // book once all chapters are done.
            chapterIds.add(newChapter.getId());

            // elements
            final NodeList elementsList = chapterElement.getElementsByTagName("element");
            // Elements of one chapter are collected here and written in a single batch after the
            // inner loop.
            final List<ChapterElement> elementsToBeInserted = new ArrayList<>();

            // import elements
            for (int j = 0; j < elementsList.getLength(); j++) {
                final Element elementElement = ((Element) elementsList.item(j));
                final ChapterElement newElement = parseElement(newChapter, elementElement);
                // Each element gets a fresh random hex id up front, so the mapping from its XML id
                // can be stored before the element is saved.
                final String elementId = AppUtils.generateRandomHex();

                newElement.setId(elementId);

                // store id
                idRegistry.putMapping(elementElement.getAttribute("id"), elementId);

                // Include-style elements are also handed to the registry.
                if (newElement.getStyleType() == StyleType.INCLUDE) {
                    idRegistry.addElement(newElement);
                }

                elementsToBeInserted.add(newElement);
            }

            // save element
            BatchWriter.save(elementsToBeInserted, true);
        }

        // store chapter ids
        book.setChapterOrder(chapterIds.toArray(new String[0]));
    }

    /**
     * Builds a Chapter from the property list under the chapter's first properties child, which
     * must exist. With metadata set, the XML id, reference id and parent id go into R_ attributes,
     * and create and update times are read as epoch milliseconds. Without it, reference and parent
     * ids go into NA_ attributes, and the chapter is registered with idRegistry for each.
     */
    private Chapter parseChapter(final Element chapterElement, final boolean metadata) {

        final Chapter newChapter = new Chapter();

        if (metadata) {
            newChapter.setId(chapterElement.getAttribute("id"));
        }

        // chapter properties
        final Element propertiesElement = (Element) chapterElement.getElementsByTagName("properties").item(0);
        final NodeList chapterPropertiesList = propertiesElement.getElementsByTagName("property");

        // parse chapter properties
        for (int j = 0; j < chapterPropertiesList.getLength(); j++) {

            final Element propElement = ((Element) chapterPropertiesList.item(j));
            final String propName = propElement.getAttribute("name");
            final String propValue = unescapeXml(propElement.getAttribute("value"));

            if (propName.equals("title")) {
                newChapter.setTitle(propValue);
            } else if (propName.equals("subtitle")) {
                newChapter.setSubtitle(propValue);
            } else if (propName.equals("author")) {
                newChapter.setAuthor(propValue);
            } else if (propName.equals("subject")) {
                newChapter.setSubject(propValue);
            } else if (propName.equals("alias")) {
                newChapter.setAlias(propValue);
            } else if (propName.equals("type")) {
                // valueOf needs the exact enum constant name and throws IllegalArgumentException
                // on any other value.
                newChapter.setType(ChapterType.valueOf(propValue));
            } else if (propName.equals("always_top")) {
                // Only the exact string true sets always_top; any other value leaves the default.
                if ("true".equals(propValue)) {
                    newChapter.setAlwaysTop(1);
                }
            } else if (propName.equals("config")) {
                newChapter.setConfigValue(propValue);
            } else if (propName.equals("creator")) {
                newChapter.setCreator(propValue);
            } else if (propName.equals("ref_chapter_id")) {
                if (metadata) {
                    newChapter.setAttribute("R_REF_CHAPTER_ID", propValue);
                } else {
                    newChapter.setAttribute("NA_REF_CHAPTER_ID", propValue);

                    idRegistry.addChapter(newChapter);
                }
            } else if (propName.equals("parent_id")) {
                if (metadata) {
                    newChapter.setAttribute("R_PARENT_ID", propValue);
                } else {
                    newChapter.setAttribute("NA_PARENT_ID", propValue);

                    idRegistry.addParentChapter(newChapter);
                }
            }

            if (metadata) {
                if (propName.equals("create_time")) {
                    // Non-numeric times throw NumberFormatException.
                    newChapter.setCreateTime(new Timestamp(Long.parseLong(propValue)));
                } else if (propName.equals("update_time")) {
                    newChapter.setUpdateTime(new Timestamp(Long.parseLong(propValue)));
                }
            }
        }

        return newChapter;
    }

    /**
     * Builds an unsaved ChapterElement from its properties and its first content child, then
     * rewrites the content. File-mode images get their leading image id replaced. Other elements
     * get every listed image id replaced, and their internal references are passed to the
     * registry.
     */
    private ChapterElement parseElement(final Chapter newChapter, final Element elementElement) {

        final ChapterElement newElement = new ChapterElement();

        // element properties
        final Element propertiesElement = (Element) elementElement.getElementsByTagName("properties").item(0);
        final NodeList elementPropertiesList = propertiesElement.getElementsByTagName("property");

        // import element properties
        for (int j = 0; j < elementPropertiesList.getLength(); j++) {

            final Element propElement = ((Element) elementPropertiesList.item(j));
            final String propName = propElement.getAttribute("name");
            final String propValue = propElement.getAttribute("value");

            // inject property into the element
            switch (propName) {
                case "type":
                    newElement.setType(unescapeXml(propValue));
                    break;
                case "alias":
                    newElement.setAlias(unescapeXml(propValue));
                    break;
                case "config":
                    // Unlike the other element properties, config is stored without unescaping.
                    newElement.setConfigValue(propValue);
                    break;
                case "creator":
                    newElement.setCreator(unescapeXml(propValue));
                    break;
            }
        }

        // attach the element to its chapter
        newElement.setChapter(newChapter);

        // element content
        final Element contentElement = (Element) elementElement.getElementsByTagName("content").item(0);
        String content = contentElement.getTextContent();

        if (content != null && "single_design_page".equals(newElement.getType())) {
            content = content.replaceAll(quote("<![RDATA["), "<![CDATA[");
            // Older exports wrote "]]>" as "}})"; newer ones keep "]]>", so their "}})" stays.
            content = content.contains("]]>") ? content : content.replaceAll(quote("}})"), "]]>");
        }

        // Reading the mode once here turns any failure in reading the config into an
        // IllegalStateException before the content is changed.
        try {
            newElement.getConfigString("mode", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        if (newElement.isImage() && "file".equals(newElement.getConfigString("mode", null))) {
            if (content != null) {
                // For file-mode images, the first line holds the image id and the rest is kept.
                // For example, "ab12\ncaption" becomes the new id for ab12 followed by
                // "\ncaption".
                final int imgSrc = content.indexOf("\n");

                if (imgSrc == -1) {
                    content = imageImporter.newIdFor(content);
                } else {
                    content = imageImporter.newIdFor(content.substring(0, imgSrc)) + "\n" + content.substring(imgSrc + 1);
                }
            }
            newElement.setContent(content);
            // File-mode images return here, so they skip the image and reference lookups below.
            return newElement;
        } else if (content != null && "single_design_page".equals(newElement.getType())) {
            content = content.replaceAll(quote("<![RDATA["), "<![CDATA[");
            content = content.contains("]]>") ? content : content.replaceAll(quote("}})"), "]]>");
        } else {

            // lookup referenced images and replace them with corresponding unique ID
            final NodeList imageList = elementElement.getElementsByTagName("image");

            // Each image listed under the element has its old id replaced throughout the content
            // by the new one; ids with no new mapping are left as they are.
            for (int k = 0; k < imageList.getLength(); k++) {

                final Element propElement = ((Element) imageList.item(k));
                final String oldImageId = propElement.getAttribute("id");
                final String newImageId = imageImporter.newIdFor(oldImageId);

                if (newImageId != null && content != null) {
                    content = content.replaceAll(oldImageId, newImageId);
                }
            }

            final NodeList references = elementElement.getElementsByTagName("reference");

            // lookup internal links
            if (references.getLength() > 0) {
                // Only elements with at least one reference node are handed to the registry,
                // together with the raw node list.
                idRegistry.addElementReferences(newElement, references);
            }
        }

        // store parsed content into the element
        newElement.setContent(content);

        return newElement;
    }
}
