package com.zensario.pdf.component.text;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.block.BlockContainer;
import com.zensario.pdf.element.Paragraph;
import com.zensario.theme.StyleType;

/**
 Represents one or more lines of commands.
 <pre>
 &lt;command&gt;
 cd /Users/foo/Bar
 docBuilder.buildDocument("mysheet");
 &lt;/command&gt;
 </pre>
 */
public final class CommandBlock extends BlockContainer {
  private String text;

  /**
   Constructor.

   @param text text to display for command block
   */
  public CommandBlock(String text) {
    super(StyleType.COMMAND);

    if (text != null) {
      // Tabs become four spaces; null text stays null.
      text = text.replace("\t", "    "); // replace tabs with 4 blanks
      this.text = text;
    }
  } // end ctor(String)

  /**
   {@inheritDoc}

   @see com.zensario.pdf.component.block.BlockContainer#init()
   */
  @Override
  protected final void init() {
    super.init();

    // The style key is fixed, no matter which element is used.
    String styleKey = "command";

    super.setChildren(new ContentComponent[]{
        new Paragraph(this.text, this.lookupStyle(styleKey))
    });
  } // end init()
}
