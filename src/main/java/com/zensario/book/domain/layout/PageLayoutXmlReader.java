/*
 * Parses layout XML in the form PageLayoutWriter produces back into a PdfPageLayout. The layout
 * name and property elements are gathered into a name-to-value map, which MapBinder binds onto a
 * new PdfPageLayout. Background colors are then added per page, and each item element becomes a
 * PageLayoutItem whose properties go through setProperty, so shorthand values are expanded. Any
 * parse, lookup or binding failure is rethrown as a RuntimeException.
 */
package com.zensario.book.domain.layout;

import com.zensario.base.tool.bean.MapBinder;
import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class PageLayoutXmlReader {

    /**
     * Reassigned on each parse, so an instance holds only the last layout it built.
     */
    private PdfPageLayout layout;

    /**
     * The given reader is closed in every case, including when parsing throws.
     */
    public final PdfPageLayout read(Reader reader) {
        try {
            return parseLayout(new InputSource(reader));
        } finally {
            FileIoUtils.closeQuietly(reader);
        }
    }

    private PdfPageLayout parseLayout(InputSource src) {
        try {
            Document document = AppUtils.pageHelper.parse(src);
            Element pageLayout = AppUtils.pageHelper.findElement(document, "page-layout"); //$NON-NLS-1$

            // The name attribute goes into the same map as the property elements, so both are
            // bound onto the layout in one step.
            Map<String, String> layoutProperties = new HashMap<>();
            layoutProperties.put("name", pageLayout.getAttribute("name")); //$NON-NLS-1$

            Element properties = AppUtils.pageHelper.findElement(pageLayout, "properties");
            if (properties != null) {
                // Each property's name attribute becomes a key, and a later duplicate name
                // replaces the earlier value.
                NodeList propertyList = properties.getElementsByTagName("property");
                for (int i = 0; i < propertyList.getLength(); i++) {
                    Element property = (Element) propertyList.item(i);
                    layoutProperties.put(property.getAttribute("name"), property.getAttribute("value"));
                }
            }

            MapBinder binder = new MapBinder();
            layout = binder.newBean(PdfPageLayout.class, layoutProperties);

            Element backgrounds = AppUtils.pageHelper.findElement(pageLayout, "backgrounds");
            if (backgrounds != null) {
                NodeList backgroundList = backgrounds.getElementsByTagName("background");
                for (int i = 0; i < backgroundList.getLength(); i++) {
                    Element background = (Element) backgroundList.item(i);
                    layout.putBackgroundColor(background.getAttribute("page"), background.getAttribute("color"));
                }
            }

            // getElementsByTagName matches item elements at any depth under the root element, in
            // document order.
            NodeList nodes = pageLayout.getElementsByTagName("item"); //$NON-NLS-1$
            for (int i = 0; i < nodes.getLength(); i++) {
                Element item = (Element) nodes.item(i);
                // The type attribute is upper-cased before the enum lookup, so a type with no
                // matching constant aborts the whole parse.
                PageLayoutItem layoutItem = PageLayoutItem.create(PdfPageLayoutItemType.valueOf(item.getAttribute("type").toUpperCase()),
                                                                  item.getAttribute("page"),
                                                                  AppUtils.pageHelper.getChildText(item, "content"));
                // A missing attribute reads as an empty string, which parseBoolean turns into
                // false, unlike the true default that create leaves.
                layoutItem.setAlignToPage(Boolean.parseBoolean(item.getAttribute("alignToPage")));
                NodeList itemPropertyList = item.getElementsByTagName("property"); //$NON-NLS-1$
                for (int j = 0; j < itemPropertyList.getLength(); j++) {
                    Element property = (Element) itemPropertyList.item(j);
                    // Passing through setProperty rather than storing directly splits shorthand
                    // names like border or padding into per-side keys; other names are only
                    // lower-cased.
                    layoutItem.setProperty(property.getAttribute("name"), property.getAttribute("value"));
                }
                layout.addItem(layoutItem);
            }
        } catch (Exception ex) {
            // The original exception is kept as the cause, and read still closes the source
            // through its finally block.
            throw new RuntimeException(ex);
        }
        return layout;
    }
}
