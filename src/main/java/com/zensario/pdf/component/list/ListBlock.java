/*
 * Collects list items and lays them out one below the other. Each add method prepends a number
 * from createStyleName to the item text, wraps it in a paragraph and parents it to this block;
 * layoutContent later restyles each paragraph by its level, applies the spacing between neighbours
 * and indents nested levels. After layout, the indent type of the last item is stored in the
 * current numbering context.
 */
package com.zensario.pdf.component.list;

import com.zensario.pdf.PdfUtils;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;

import java.util.ArrayList;
import java.util.List;

public class ListBlock extends ContentComponent {

  final List<ListItem> items = new ArrayList();

  private int firstLevelCount = 0;

  private int secondLevelCount = 0;

  private int thirdLevelCount = 0;

  public ListBlock(ComputedStyle listStyle) {
    super(listStyle);
  }

  public final void addOrderedItem(String text, ListLevel level) {
    // Attached levels leave type null, so createStyleName returns an empty string and the text
    // gets no number.
    StyleType type = null;
    switch (level) {
      case FIRST:
        type = StyleType.ORDERED_LIST1;
        break;
      case SECOND:
        type = StyleType.ORDERED_LIST2;
        break;
      case THIRD:
        type = StyleType.ORDERED_LIST3;
        break;
    }
    Paragraph paragraph = new Paragraph(createStyleName(type) + text);
    // The counters nest: a new first-level item resets the second and third counts, and a
    // second-level item resets the third.
    switch (level) {
      case FIRST:
        firstLevelCount++;
        secondLevelCount = 0;
        thirdLevelCount = 0;
        break;
      case SECOND:
        secondLevelCount++;
        thirdLevelCount = 0;
        break;
      case THIRD:
        thirdLevelCount++;
    }
    addElement(ListItem.createOrdered(paragraph, level));
  }

  public final void addUnorderedItem(String text, ListLevel level) {
    StyleType type = null;
    switch (level) {
      case FIRST:
        type = StyleType.UNORDERED_LIST1;
        break;
      case SECOND:
        type = StyleType.UNORDERED_LIST2;
        break;
      case THIRD:
        type = StyleType.UNORDERED_LIST3;
        break;
    }
    addElement(ListItem.createUnordered(new Paragraph(createStyleName(type) + text), level));
  }

  protected String createStyleName(StyleType type) {
    String rv = "";
    if (type != null) {
      String styleName = type.toString().toLowerCase();
      ComputedStyle style = lookupStyle(styleName);
      ComputedStyle nStyle = lookupStyle(styleName + "_n");
      // The number is measured in the "_n" style and that width is passed to both the item style
      // and the number style before the full formatted form is returned.
      SectionNumber number = new SectionNumber(type, style.getNumberingFormat(), style.getListStyleType());
      float nWidth = nStyle.measureText(number.formatNumber(false));
      style.expandNumberingWidth(nWidth);
      nStyle.expandNumberingWidth(nWidth);
      rv = number.formatNumber();
    }
    return rv;
  }

  private void addElement(ListItem listItem) {
    listItem.getBlock().setParent(this);
    items.add(listItem);
  }

  @Override
  public final boolean accept(float y, float availableWidth) {
    // Only whether the first line fits at y decides acceptance; the width argument is not used.
    return PdfUtils.firstLineFits(this, y);
  }

  @Override
  protected void layoutContent(float maxContentWidth) {
    ListItem previous = null;
    for(ListItem current: this.items) {
      ListItem item;
      ContentComponent content = (item = current).getBlock();
      applyStyle(item, content);
      if (previous != null) {
        // Adjacent spacing is the larger of the previous item's space after and this item's space
        // before, not their sum.
        float bottomMargin = Math.max(previous.getBlock().getSpaceAfter(), content.getSpaceBefore());
        this.layout.moveBy(0.0f, -bottomMargin);
      }
      ListItem item1 = item;
      ListBlock block = this;
      float indent = 0;
      // nested levels are shifted by the left margins of the enclosing levels
      switch (item1.getLevel()) {
        // THIRD falls through into SECOND, so it adds both enclosing margins; with left margins of
        // 18 for level one and 20 for level two, a third-level item is indented 38 and laid out in
        // the width less 38. First levels stay at 0.
        case THIRD:
        case THIRD_ATTACHED:
          indent = 0.0f + block.lookupStyle(ListLevel.SECOND.getStyleName(item1.isOrdered())).getMarginLeft();
        case SECOND:
        case SECOND_ATTACHED:
          indent += block.lookupStyle(ListLevel.FIRST.getStyleName(item1.isOrdered())).getMarginLeft();
          break;
      }
      float indentValue = indent;
      this.layout.moveBy(indentValue, 0.0f);
      content.setLayout(this.layout);
      content.placeIn(maxContentWidth - indentValue);
      // The shift is undone so the next item starts again from the block's own left edge.
      this.layout.moveBy(-indentValue, 0.0f);
      previous = item;
    }
    if (!this.items.isEmpty()) {
      NumberingContext.currentContext().setIndentType(this.items.get(this.items.size() - 1).getIndentType());
    }
  }

  void applyStyle(ListItem item, ContentComponent content) {
    content.setStyle(lookupStyle(item.getLevel().getStyleName(item.isOrdered())));
  }
}
