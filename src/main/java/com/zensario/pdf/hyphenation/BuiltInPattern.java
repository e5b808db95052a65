/*
 * Immutable entry pairing a locale with a bundled pattern resource and the file name it is given.
 */
package com.zensario.pdf.hyphenation;

import java.util.Locale;

class BuiltInPattern {

  final String resourceName;
  final String fileName;
  final Locale locale;

  BuiltInPattern(Locale l, String resourceName, String fileName) {
    this.locale = l;
    this.resourceName = resourceName;
    this.fileName = fileName;
  }
}
