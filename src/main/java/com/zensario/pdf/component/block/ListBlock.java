/*
 * Block container whose children are built at layout time by ListParser from the list tag, page
 * area and computed style, then laid out as a normal block.
 */
package com.zensario.pdf.component.block;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.list.ListParser;

public final class ListBlock extends BlockContainer {
  private final String listTag;

  private final String itemTag;

  public ListBlock(String listTag, String itemTag) {
    super(listTag);
    this.listTag = listTag;
    this.itemTag = itemTag;
  }

  @Override
  protected final void layoutContent(float width) {
    setChildren(new ListParser(listTag, layout, getStyle()).parse(itemTag).toArray(new ContentComponent[0]));
    super.layoutContent(width);
  }

}
