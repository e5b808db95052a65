package com.zensario.pdf.component.text;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.block.BlockContainer;
import com.zensario.pdf.element.Paragraph;

/**
 Code Blocks
 */
public final class CodeBlock extends BlockContainer {
  private String text;
  private Caption caption;

  /**
   Constructor.

   @param text Text of the code block.
   @param elementName element name, used for the style lookup
   */
  public CodeBlock(String text, String elementName) {
    super(elementName);
    if (text != null) {
      // Tabs become four spaces. Null text stays null and is passed to the Paragraph unchanged.
      text = text.replace("\t", "    "); // replace tabs with 4 blanks
      this.text = text;
    }
  } // end ctor(String, String)

  /**
   {@inheritDoc}

   @see com.zensario.pdf.component.block.BlockContainer#init()
   */
  @Override
  protected final void init() {
    super.init();

    String styleKey = this.getTagName();
    // The tag "code" maps to the "code_block" style; any other tag name is used as the style key
    // directly.
    if ("code".equals(styleKey)) {
      styleKey = "code_block"; // determine style
    }

    super.setChildren(new ContentComponent[]{
        new Paragraph(this.text, this.lookupStyle(styleKey))
    });
  } // end init()

  /**
   Set the block caption.

   @param caption reference to {@link Caption} instance
   */
  public final void setCaption(Caption caption) {
    this.caption = caption;
  } // end setCaption(Caption)

  /**
   {@inheritDoc}

   @see com.zensario.pdf.component.block.BlockContainer#getSpaceBefore()
   */
  @Override
  public final float getSpaceBefore() {
    // With a caption set, the block reports no space before, so a preceding caption's fit check
    // uses only its own space after.
    return (this.caption == null) ? super.getSpaceBefore() : 0;
  } // end getSpaceBefore()
}
