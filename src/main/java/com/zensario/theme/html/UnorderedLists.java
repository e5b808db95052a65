/*
 * Builds two sample lists from the locale's keywords in one XmlWriter and writes them as a single
 * line: a flat three-item list, then a list nested three levels deep. Each level's li takes its
 * own substyle CSS, level one through level three, while both outer ul elements share the main
 * style. Opening and closing tags are written by hand in sequence, so their order alone keeps the
 * nesting balanced.
 */
package com.zensario.theme.html;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;

/**
 * An unordered list of three items, followed by a list nested three levels deep.
 *
 * <p>This renderer will transform the following markup:</p>
 *
 * <pre><code>&lt;ul class="unordered_list" style="..."&gt;
 *&lt;li style="..."&gt;&lt;p&gt;{keyword}&lt;/p&gt;&lt;/li&gt;
 *...
 *&lt;/ul&gt;
 *
 *&lt;ul class="ordered_list" style="..."&gt;
 *&lt;li style="..."&gt;
 *&lt;p&gt;{list_item}&lt;/p&gt;
 *&lt;ul&gt;
 *&lt;li style="..."&gt;
 *&lt;p&gt;{deeper_list_item}&lt;/p&gt;
 *&lt;ul&gt;
 *  &lt;li style="..."&gt;&lt;p&gt;{deepest_list_item}&lt;/p&gt;&lt;/li&gt;
 *  ...
 *&lt;/ul&gt;
 *&lt;/li&gt;
 *&lt;/ul&gt;
 *&lt;/li&gt;
 *&lt;/ul&gt;</code></pre>
 */
final class UnorderedLists extends BlockWriter {

  @Override
  protected void renderBody(Style style) {
    // Defaults are applied to all three level substyles before their CSS is read.
    applyGeneralDefaults(style.getSubstyle(StyleType.UNORDERED_LIST1));
    applyGeneralDefaults(style.getSubstyle(StyleType.UNORDERED_LIST2));
    applyGeneralDefaults(style.getSubstyle(StyleType.UNORDERED_LIST3));

    String styleValue = style.toCss();
    String list1Style = style.getCssOfSubstyle(StyleType.UNORDERED_LIST1);
    String list2Style = style.getCssOfSubstyle(StyleType.UNORDERED_LIST2);
    String list3Style = style.getCssOfSubstyle(StyleType.UNORDERED_LIST3);
    // The keyword array must hold at least eight entries, since indexes 0 to 7 are read.
    String[] keywords = LocalizedPoemText.getKeywords(getLocale());

    // The first list uses keywords 0 to 2, each as a p inside a level-one li.
    XmlWriter buffer = new XmlWriter()
        .openTag("ul", "class", "unordered_list", "style", styleValue)
        .openTag("li", "style", list1Style)
        .openTag("p").appendText(keywords[0]).openTag("/p")
        .openTag("/li")
        .openTag("li", "style", list1Style)
        .openTag("p").appendText(keywords[1]).openTag("/p")
        .openTag("/li")
        .openTag("li", "style", list1Style)
        .openTag("p").appendText(keywords[2]).openTag("/p")
        .openTag("/li")
        .openTag("/ul");

    // The nested list reuses keywords 0, 1 and 2 at level one. Under keyword 0, level two holds
    // keywords 3 and 7, and keyword 3 holds level-three keywords 4, 5 and 6.
    buffer
        .openTag("ul", "class", "ordered_list", "style", styleValue)
        .openTag("li", "style", list1Style)
        .openTag("p").appendText(keywords[0]).openTag("/p")
        .openTag("ul")
        .openTag("li", "style", list2Style)
        .openTag("p").appendText(keywords[3]).openTag("/p")
        .openTag("ul")
        .openTag("li", "style", list3Style)
        .openTag("p").appendText(keywords[4]).openTag("/p")
        .openTag("/li")
        .openTag("li", "style", list3Style)
        .openTag("p").appendText(keywords[5]).openTag("/p")
        .openTag("/li")
        .openTag("li", "style", list3Style)
        .openTag("p").appendText(keywords[6]).openTag("/p")
        .openTag("/li")
        .openTag("/ul")
        .openTag("/li")
        .openTag("li", "style", list2Style)
        .openTag("p").appendText(keywords[7]).openTag("/p")
        .openTag("/li")
        .openTag("/ul")
        .openTag("/li")
        .openTag("li", "style", list1Style)
        .openTag("p").appendText(keywords[1]).openTag("/p")
        .openTag("/li")
        .openTag("li", "style", list1Style)
        .openTag("p").appendText(keywords[2]).openTag("/p")
        .openTag("/li")
        .openTag("/ul");

    writeLine(buffer.toString());
  }

}
