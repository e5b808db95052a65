/*
 * Compares the version number sent in a request's JSON with an element's stored version, so
 * callers can detect an edit made against stale data.
 */
package com.zensario.editor;

import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;

public final class VersionChecker
{
  public static boolean isVersionChanged(final ChapterElement element, final JsonObject json)
  {
    final int version = json.getInt("version");

    return version != element.getVersion();
  }
}
