/*
 * Builds a paragraph that uses a named style, with one exception: a "normal" or unnamed paragraph
 * that directly follows an OutlineEntry gets a variant of its style with text indent 0. That also
 * applies when a floating image sits between the two, unless the document enables indentation
 * after headings.
 */
package com.zensario.pdf.component.text;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.floating.FloatingImage;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleOverlay;
import com.zensario.theme.StyleType;

public final class StyledParagraph
    extends Paragraph {

  private final String styleName;

  public StyledParagraph(String s, String styleName) {
    super(s);
    this.styleName = styleName;
  }

  @Override
  protected final void init() {
    super.init();
    ComputedStyle css = lookupStyle(styleName);
    ContentComponent n = getPrevious();
    // True unless the paragraph is normal (or unnamed), indentation after headings is off, and the
    // previous component is an OutlineEntry or a floating FloatingImage that itself follows one.
    boolean newStyle =
        styleName == null || styleName.equals("normal")
            ? layout.getDocument().isIndentAfterHeadingEnabled() || n == null || (!(n instanceof OutlineEntry)
                && !(n instanceof FloatingImage && n.getPrevious() instanceof OutlineEntry
                    && ((FloatingImage) n).isFloating()))
            : true;

    if (newStyle) {
      setStyle(css);
      return;
    }

    // override text indent
    ComputedStyle override = null;
    String overrideStyleName = StyleType.NORMAL_NO_INDENT.toString().toLowerCase();
    if (layout.getFontRegistry().containsStyle(overrideStyleName)) {
      override = lookupStyle(overrideStyleName);
    }
    // The zero-indent overlay is built from the first such paragraph's style and stored in the
    // font registry, so later paragraphs reuse that registered style.
    if (override == null) {
      override = new StyleOverlay(css);
      ((StyleOverlay) override).setTextIndent(0);
      layout.getFontRegistry().putStyle(overrideStyleName, override);
    }
    setStyle(override);
  }
}
