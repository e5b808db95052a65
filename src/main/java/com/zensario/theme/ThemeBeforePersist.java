/*
 * Before saving, writes a theme's in-memory styles into its content attribute and clears cached
 * responses for web themes.
 */
package com.zensario.theme;

import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class ThemeBeforePersist implements ModelAction {

  @Override
  public final <M extends Model> void apply(M model) {
    final Theme theme = (Theme) model;
    theme.storeStyles();

    if (ThemeType.WEB == theme.getType()) {
      ResponseCache.clear();
    }
  }

}
