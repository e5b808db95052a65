/*
 * Wraps preformatted text in a block container of the PRE style type; its single child is a
 * Paragraph that holds the content and uses the "pre" style.
 */
package com.zensario.pdf.component.text;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.block.BlockContainer;
import com.zensario.pdf.element.Paragraph;
import com.zensario.theme.StyleType;

public final class PreBlock
    extends BlockContainer {

  private final String content;

  public PreBlock(String content) {
    super(StyleType.PRE);
    this.content = content;
  }

  @Override
  protected final void init() {
    super.init();
    setChildren(new ContentComponent[] { new Paragraph(content, lookupStyle("pre")) });
  }
}
