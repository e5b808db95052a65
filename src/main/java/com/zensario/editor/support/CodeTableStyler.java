/*
 * Fills defaults into the config of code and table elements from the current user's editor
 * settings, which are loaded once in the constructor. A user setting wins, and a global Preference
 * applies only when the user has none.
 */
package com.zensario.editor.support;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.UserPreference;
import com.zensario.base.domain.UserPreferenceType;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;

public final class CodeTableStyler
{
  private final JsonObject settings;

  public CodeTableStyler()
  {
    settings = new UserPreference(UserPreferenceType.EDITOR_USER_SETTING).toJsonObject();
  }

  public final void applyStyles(final ChapterElement element)
  {
    final StyleType styleType = element.getStyleType();
    if (styleType == StyleType.CODE)
    {
      // If the user has set codeNumbering to anything but true, numbering is turned off; without a
      // user key, a false global preference turns it off; otherwise the config is left alone.
      if (settings.hasKey("codeNumbering"))
      {
        if (!settings.isTrue("codeNumbering")) element.setConfig("code_numbering", Boolean.FALSE);
      }
      else if (Preference.CODE_NUMBERING.isFalse())
      {
        element.setConfig("code_numbering", Boolean.FALSE);
      }
      if (settings.hasKey("codeLanguage"))
      {
        // The user's language is only filled in when the element has no language yet.
        if (element.getConfigString("code_language", null) == null)
        {
          element.setConfig("code_language", settings.getString("codeLanguage"));
        }
      }
    }
    else if (styleType == StyleType.TABLE)
    {
      // The user's table layout is copied as it is; otherwise a false fixed-layout preference sets
      // "auto".
      if (settings.hasKey("tableLayout"))
      {
        element.setConfig("table_layout", settings.getString("tableLayout"));
      }
      else if (Preference.TABLE_LAYOUT_FIXED.isFalse())
      {
        element.setConfig("table_layout", "auto");
      }
      if (settings.hasKey("codeLanguage"))
      {
        final String content = element.getContent();
        // Only tables containing a code_cell td get the language, and it replaces any language
        // already set.
        if (content != null && content.contains("<td class=\"code_cell\""))
        {
          element.setConfig("code_language", settings.getString("codeLanguage"));
        }
      }
    }
  }
}
