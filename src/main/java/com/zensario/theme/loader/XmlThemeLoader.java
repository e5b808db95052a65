/*
 * Parses a theme template XML into the Theme held by this loader, reading either a bundled default
 * resource chosen by theme type or a caller's Reader. Both entry points go through loadSource,
 * which reads the theme element's id and name. It then walks every style element, copying its
 * property elements onto the style and linking its substyle elements by ref. The input is closed
 * once parsing finishes, whether or not it succeeded. Any parse or lookup failure is rethrown as a
 * RuntimeException.
 */
package com.zensario.theme.loader;

import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeType;
import com.zensario.util.FileIoUtils;
import com.zensario.util.XmlUtils;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Build a new theme from a template XML file.
 */
public class XmlThemeLoader {

    /**
     * There is one Theme per loader: every load call fills and returns this same instance, so a
     * second call loads into the object returned by the first.
     */
    private final Theme theme = new Theme();
    private final ThemeType themeType;

    public XmlThemeLoader() { this(ThemeType.WEB); }

    public XmlThemeLoader(ThemeType themeType) {
        this.themeType = themeType;
    }

    public final Theme loadDefault() {
        // WEB picks the web default file; every other type uses the PDF default.
        InputStream stream = this.getClass().getResourceAsStream(themeType == ThemeType.WEB ? "book_default_web_theme.xml" : "book_default_pdf_theme.xml");
        return loadStream(stream);
    }

    private Theme loadStream(InputStream inputStream) {
        try {
            return loadSource(new InputSource(inputStream));
        } finally {
            FileIoUtils.closeQuietly(inputStream);
        }
    }

    public final Theme loadReader(Reader reader) {
        try {
            return loadSource(new InputSource(reader));
        } finally {
            FileIoUtils.closeQuietly(reader);
        }
    }

    private Theme loadSource(InputSource source) {
        try {
            theme.setDefaultTheme(theme);

            Document document = XmlUtils.parse(source);
            Element themeElement = XmlUtils.findElement(document, "theme");
            theme.setId(themeElement.getAttribute("id"));
            theme.setName(themeElement.getAttribute("name"));
            theme.setType(themeType);

            NodeList nodeList = themeElement.getElementsByTagName("style");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element styleElement = (Element) nodeList.item(i);
                String styleId = styleElement.getAttribute("id");

                // Styles with these three ids are not loaded, so their property and substyle
                // elements are ignored.
                if (styleId.equals("unordered_list1_n")
                        || styleId.equals("unordered_list2_n")
                        || styleId.equals("unordered_list3_n")
                ) { continue; }

                Style style = theme.ensureStyle(styleId);

                NodeList propertyList = styleElement.getElementsByTagName("property");
                for (int j = 0; j < propertyList.getLength(); j++) {
                    Element propertyElement = (Element) propertyList.item(j);
                    // Attribute names are uppercased to match PropertyType constants. An unknown
                    // name makes valueOf throw IllegalArgumentException, which the catch below
                    // wraps.
                    PropertyType property = PropertyType.valueOf(propertyElement.getAttribute("name").toUpperCase());
                    String value = propertyElement.getAttribute("value");
                    style.putProperty(property, value);
                }

                NodeList substyleList = styleElement.getElementsByTagName("substyle");
                for (int j = 0; j < substyleList.getLength(); j++) {
                    Element substyleElement = (Element) substyleList.item(j);
                    // Substyles are resolved by their ref attribute through the same ensureStyle
                    // lookup used for styles; this is the form that ThemeWriter emits.
                    Style substyle = theme.ensureStyle(substyleElement.getAttribute("ref"));
                    style.addSubstyle(substyle);
                }
            }

            return theme;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
