/*
 * Previews ordered lists at three nesting levels using localized keywords. It first writes a flat
 * list of three items. A second list follows whose first item nests a level-two list, and the
 * first item of that list nests a level-three list; the outer list then resumes with two more
 * items. Items take the CSS of their level's substyle, while the outer ol elements take the
 * style's own CSS.
 */
package com.zensario.theme.html;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;

final class OrderedListWriter extends BlockWriter {

    @Override
    protected final void renderBody(final Style style) {
        // Defaults are filled into each level's substyle before its CSS is read below.
        applyGeneralDefaults(style.getSubstyle(StyleType.ORDERED_LIST1));
        applyGeneralDefaults(style.getSubstyle(StyleType.ORDERED_LIST2));
        applyGeneralDefaults(style.getSubstyle(StyleType.ORDERED_LIST3));
        final String orderedListCss = style.toCss();
        final String firstItemCss = style.getCssOfSubstyle(StyleType.ORDERED_LIST1);
        final String secondItemCss = style.getCssOfSubstyle(StyleType.ORDERED_LIST2);
        final String thirdItemCss = style.getCssOfSubstyle(StyleType.ORDERED_LIST3);
        // The keyword array must hold at least eight entries, since indices 0 to 7 are used: index
        // 3 is the first level-two item, 4 to 6 are the level-three items and 7 is the second
        // level-two item.
        String[] values = LocalizedPoemText.getKeywords(getLocale());
        final XmlWriter xml = new XmlWriter();
        xml.openTag("ol", "class", "ordered_list", "style", orderedListCss);
        xml.openTag("li", "style", firstItemCss).openTag("p").appendText(values[0]).openTag("/p").openTag("/li");
        xml.openTag("li", "style", firstItemCss).openTag("p").appendText(values[1]).openTag("/p").openTag("/li");
        xml.openTag("li", "style", firstItemCss).openTag("p").appendText(values[2]).openTag("/p").openTag("/li");
        xml.openTag("/ol");
        xml.openTag("ol", "class", "ordered_list", "style", orderedListCss);
        xml.openTag("li", "style", firstItemCss);
        xml.openTag("p").appendText(values[0]).openTag("/p");
        // The nested ol elements get no class or style; only their li items are styled.
        xml.openTag("ol");
        xml.openTag("li", "style", secondItemCss);
        xml.openTag("p").appendText(values[3]).openTag("/p");
        xml.openTag("ol");
        xml.openTag("li", "style", thirdItemCss);
        xml.openTag("p").appendText(values[4]).openTag("/p");
        xml.openTag("/li");
        xml.openTag("li", "style", thirdItemCss);
        xml.openTag("p").appendText(values[5]).openTag("/p");
        xml.openTag("/li");
        xml.openTag("li", "style", thirdItemCss);
        xml.openTag("p").appendText(values[6]).openTag("/p");
        xml.openTag("/li");
        xml.openTag("/ol");
        xml.openTag("/li");
        xml.openTag("li", "style", secondItemCss);
        xml.openTag("p").appendText(values[7]).openTag("/p");
        xml.openTag("/li");
        xml.openTag("/ol");
        xml.openTag("/li");
        xml.openTag("li", "style", firstItemCss).openTag("p").appendText(values[1]).openTag("/p").openTag("/li");
        xml.openTag("li", "style", firstItemCss).openTag("p").appendText(values[2]).openTag("/p").openTag("/li");
        xml.openTag("/ol");
        writeLine(xml.toString());
    }
}
