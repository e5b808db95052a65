/*
 * Turns each category element of a parsed book XML document into a saved Category tied to the
 * given book. Each categoryMap element nested in that category is then saved as a CategoryMap row
 * that points at it. The BookImporter records each old XML id against the new database id, for
 * categories and their maps alike, and supplies the new id for each map's target. Within one
 * category, the category is saved before its maps, so the maps can carry its id.
 */
package com.zensario.book.tool;

import com.zensario.book.domain.Book;
import com.zensario.book.imports.BookImporter;
import com.zensario.model.Model;
import com.zensario.task.domain.Category;
import com.zensario.task.domain.CategoryMap;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.apache.commons.text.StringEscapeUtils.unescapeXml;

/**
 * import book - category details from the xml document
 */
class CategoryImporter {

    private static final Logger log = Logger.getLogger(CategoryImporter.class.getName());

    /**
     * Id registry that receives the old-to-new id mappings and translates a map's target id.
     */
    private final BookImporter idRegistry;

    CategoryImporter(final BookImporter idRegistry) {
        this.idRegistry = idRegistry;
    }

    final void importCategories(final Book book, final Document xmlDoc) {

        final NodeList categories = xmlDoc.getElementsByTagName("category");

        // save categories
        for (int i = 0; i < categories.getLength(); i++) {
            // category node
            final Element categoryElement = ((Element) categories.item(i));

            // category
            final Category category = new Category();
            // Only the first properties child is read, and every category needs one: item(0) is
            // null otherwise and the next line throws.
            final Element propertiesElement = (Element) categoryElement
                    .getElementsByTagName("properties")
                    .item(0);

            // category properties
            final NodeList categoryPropertiesList = propertiesElement.getElementsByTagName("property");

            // import category properties
            for (int j = 0; j < categoryPropertiesList.getLength(); j++) {

                final Element propElement = ((Element) categoryPropertiesList.item(j));
                final String propName = propElement.getAttribute("name");
                final String propValue = unescapeXml(propElement.getAttribute("value"));

                // Only the name and creator properties are used; any other property name is
                // ignored.
                if (propName.equals("name")) {
                    category.setName(propValue);
                } else if (propName.equals("creator")) {
                    category.setCreator(propValue);
                }
            }

            // save category
            category.setAttribute("R_SUBJECT", book.getId());
            // The category is saved before its id is registered and before its maps are built,
            // since both read category.getId().
            category.save();

            // Maps the id attribute from the XML to the category's new database id.
            idRegistry.putMapping(categoryElement.getAttribute("id"), category.getId());

            // category map
            final NodeList affectedCategoryList = categoryElement.getElementsByTagName("categoryMap");

            // save category map
            for (int j = 0; j < affectedCategoryList.getLength(); j++) {
                // group node
                final Element affectedCategoryElement = ((Element) affectedCategoryList.item(j));
                // category map
                final Model categoryMap = new CategoryMap();
                categoryMap.setAttribute("R_CATEGORY_ID", category.getId());

                final NodeList affectedCategoryPropertiesList =
                        affectedCategoryElement.getElementsByTagName("property");

                for (int k = 0; k < affectedCategoryPropertiesList.getLength(); k++) {
                    final Element propElement = ((Element) affectedCategoryPropertiesList.item(k));
                    final String propName = propElement.getAttribute("name");

                    // Only the first target property counts, because the break ends the scan. The
                    // target's XML id is translated through the registry before it is stored.
                    if (propName.equals("target")) {
                        categoryMap.setAttribute("R_TARGET_ID",
                                idRegistry.resolveId(unescapeXml(propElement.getAttribute("value"))));

                        break;
                    }
                }

                categoryMap.save();
                idRegistry.putMapping(affectedCategoryElement.getAttribute("id"), categoryMap.getId());
            }

            log.fine("category: " + category.getName() + " " + category.getId() + " is imported.");
        }
    }
}
