/*
 * A list block whose number markup and item styles are specialised by a prefix such as
 * "blockquote". The class attribute in each number gets the prefix, and when the registration
 * check passes six prefixed number styles are put into the layout's style registry; item styles
 * are overlays of the level styles carrying the base style's font size. Elements are gathered from
 * the block itself followed by each item's paragraph.
 */
package com.zensario.pdf.component.list;

import com.zensario.css.CssRule;
import com.zensario.css.RuleList;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.element.Painter;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleCache;
import com.zensario.pdf.style.StyleOverlay;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class PrefixedList extends ListBlock {

  private final String prefix;

  private final ComputedStyle baseStyle;

  public PrefixedList(ComputedStyle style, String listPrefix, ComputedStyle baseStyle) {
    super(style);
    this.prefix = listPrefix;
    this.baseStyle = baseStyle;
  }

  @Override
  protected final void layoutContent(float maxContentWidth) {
    // Every item block is marked done before the inherited layout places them.
    for (ListItem entry : items) {
      ListItem item;
      (item = entry).getBlock().markDone();
    }
    super.layoutContent(maxContentWidth);
  }

  @Override
  protected final String createStyleName(StyleType type) {
    String prefix;
    if (StringUtils.isNotBlank(prefix = super.createStyleName(type))) {
      // Every occurrence of class=" gets the prefix and an underscore inserted, so class names in
      // the number become the prefix, an underscore and their old name.
      prefix = prefix.replace("class=\"", "class=\"" + this.prefix + "_");
      // the prefixed numbering styles are registered only once
      if (lookupStyle(this.prefix + "_ordered_list1_n") == getLayout().getFontRegistry().getLastStyle()) {
        PrefixedList self = this;
        String[] roots = new String[]{"ordered_list1", "ordered_list2", "ordered_list3", "unordered_list1", "unordered_list2", "unordered_list3"};
        int rootCount = roots.length;
        for (int rootIndex = 0; rootIndex < rootCount; rootIndex++) {
          String root = roots[rootIndex];
          ComputedStyle rootStyle = self.lookupStyle(root + "_n");
          StyleOverlay rootStyleOverlay = new StyleOverlay(rootStyle);
          // Ordered number styles take the base style's color and font size while unordered ones
          // keep theirs, except that under the blockquote prefix all six take the base color.
          if (!root.startsWith("un")) {
            rootStyleOverlay.setColor(self.baseStyle.getColor());
            rootStyleOverlay.setFontSize(self.baseStyle.getFontSize());
          }
          if ("blockquote".equals(self.prefix)) {
            rootStyleOverlay.setColor(self.baseStyle.getColor());
          }
          self.getLayout().getFontRegistry().putStyle(self.prefix + "_" + root + "_n", rootStyleOverlay);
          // Each overlay receives the root number style's current numbering width.
          rootStyleOverlay.expandNumberingWidth(rootStyle.getNumberingWidth());
        }
      }
    }
    return prefix;
  }

  @Override
  final void applyStyle(ListItem item, ContentComponent content) {
    ListLevel level;
    // Under blockquote each level's overlay is built once and cached under a name such as
    // "blockquote_ordered_list2", so later items reuse it.
    if ("blockquote".equals(prefix)) {
      level = item.getLevel();
      String key = level.getStyleName(item.isOrdered());
      String styleName = String.format("%s_%s", prefix, key);
      StyleCache cache;
      if (!(cache = getLayout().getFontRegistry()).containsStyle(styleName)) {
        StyleOverlay indentedStyle;
        (indentedStyle = new StyleOverlay(lookupStyle(key))).setFontSize(baseStyle.getFontSize());
        indentedStyle.setColor(baseStyle.getColor());
        cache.putStyle(styleName, indentedStyle);
      }
      content.setStyle(cache.getStyle(styleName));
    } else {
      // Other prefixes get a fresh overlay per item; for an ordered SECOND item the rule looked up
      // is "table ol ol li".
      StyleOverlay indentedStyle;
      String indentedValue;
      (indentedStyle = new StyleOverlay(lookupStyle((level = item.getLevel()).getStyleName(item.isOrdered())))).setFontSize(baseStyle.getFontSize());
      StyleCache cache;
      RuleList ruleList;
      CssRule rule;
      // a "margin-left" in pt from the stylesheet's table list rule overrides the indentation
      if ((ruleList = (cache = indentedStyle.getLayoutContext()).getStylesheet()) != null && (rule = ruleList.findRule("table " + level.getRuleName(item.isOrdered()))) != null && (indentedValue = rule.getDeclarationValue("margin-left")) != null && indentedValue.endsWith("pt")) {
        // Everything but digits and the decimal point is stripped before parsing, so "12.5pt" becomes 12.5.
        indentedStyle.setMarginLeft(Float.parseFloat(indentedValue.replaceAll("[^\\d.]", "")));
      }
      content.setStyle(indentedStyle);
    }
  }

  @Override
  public final List<Painter> getElements() {
    // Null element lists from the block or an item are skipped.
    List elements = new ArrayList();
    List header;
    if ((header = super.getElements()) != null) {
      elements.addAll(header);
    }
    for (ListItem entry : items) {
      ListItem item;
      List itemElements;
      if ((itemElements = (item = entry).getBlock().getElements()) != null) {
        elements.addAll(itemElements);
      }
    }
    return elements;
  }
}
