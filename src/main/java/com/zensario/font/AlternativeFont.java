/*
 * Model record that pairs a font name with an alternative font name and a scale.
 */
package com.zensario.font;

import com.zensario.model.Model;

/**
 * A mapping from one font to another, when appropriate.
 */
public class AlternativeFont extends Model {

  private static final long serialVersionUID = -2863684250358682716L;

  private String font;

  private String alternative;

  private int scale;

  public AlternativeFont() {
  }

  public AlternativeFont(final String font, final String alternative, int scale) {
    this.font = font;
    this.alternative = alternative;
    // Clamped into 50..200, so 300 becomes 200 and 10 becomes 50.
    this.scale = Math.max(50, Math.min(scale, 200));
  }

  public String getFont() {
    return font;
  }

  public String getAlternative() {
    return alternative;
  }

  public int getScale() {
    // This constructor can't produce a zero scale, so zero means the field was never set, and it
    // is reported as 100.
    if (this.scale == 0) {
      return 100;
    }
    return scale;
  }

}
