/*
 * Maps locale keys to shared ThemeRuleSet instances read from the theme_i18n.xml resource beside
 * this class. The file is parsed lazily on the first lookup. Each <i18n> element becomes one rule
 * set, with its property children added in document order, and that set is stored under every id
 * in the element's semicolon-separated id attribute. Lookups return null for a null argument or an
 * unknown key.
 */
package com.zensario.theme.loader;

import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Catalog of theme rule sets keyed by locale id, loaded from theme_i18n.xml.
 */
public final class ThemeI18nCatalog {

    /**
     * Null until the first lookup triggers load(); after that it is keyed by locale id string.
     */
    private Map<String, ThemeRuleSet> entries;

    public final ThemeRuleSet getByLocale(Locale locale) {
        if (locale == null) { return null; }
        // Locale.toString gives forms such as "ko_KR" or "en", so catalog ids must use that
        // underscore form to match.
        return getByKey(locale.toString());
    }

    public final ThemeRuleSet getByKey(String key) {
        if (key == null) { return null; }
        if (entries == null) { load(); }
        return entries.get(key);
    }

    private void load() {
        // The map is assigned before parsing, so load runs at most once. If parsing throws, later
        // lookups do not retry and see only the entries added so far.
        entries = new HashMap<>();

        InputStream stream = getClass().getResourceAsStream("theme_i18n.xml");
        try {
            Document document = AppUtils.pageHelper.parse(stream);
            NodeList nodeList = document.getElementsByTagName("i18n");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                loadElement(element);
            }
        } finally {
            FileIoUtils.closeQuietly(stream);
        }
    }

    private void loadElement(Element element) {
        ThemeRuleSet themeRuleSet = new ThemeRuleSet();

        NodeList nodeList = element.getElementsByTagName("property");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element propertyElement = (Element) nodeList.item(i);
            themeRuleSet.addRule(
                    propertyElement.getAttribute("style"),
                    propertyElement.getAttribute("substyle"),
                    propertyElement.getAttribute("type"),
                    propertyElement.getAttribute("name"),
                    propertyElement.getAttribute("value")
            );
        }

        String idsAttr = element.getAttribute("id");
        // An id attribute of "ko;ko_KR" puts the same rule set under both keys. An id repeated in
        // a later element replaces the earlier mapping.
        String[] ids = idsAttr.split(";");
        for (String id : ids) {
            entries.put(id, themeRuleSet);
        }
    }

}
