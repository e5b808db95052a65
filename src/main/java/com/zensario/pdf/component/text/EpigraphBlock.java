package com.zensario.pdf.component.text;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.block.BlockContainer;
import com.zensario.pdf.element.Paragraph;
import com.zensario.theme.StyleType;

/**
 Epigraphs (or epigraph quotes) are brief expressions or quotations which are worked into the start of a print
 article.
 */
public final class EpigraphBlock extends BlockContainer {
  private final String text;

  /**
   Constructor.

   @param text text to display with quote
   */
  public EpigraphBlock(String text) {
    super(StyleType.EPIGRAPH);
    this.text = text;
  } // end ctor(String)

  /**
   {@inheritDoc}

   @see com.zensario.pdf.component.block.BlockContainer#init()
   */
  @Override
  protected final void init() {
    super.init();

    // The style key is fixed to "epigraph".
    String styleKey = "epigraph";

    super.setChildren(new ContentComponent[]{
        new Paragraph(this.text, this.lookupStyle(styleKey))
    });
  } // end init()
}
