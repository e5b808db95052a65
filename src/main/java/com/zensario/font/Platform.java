/*
 * Maps numeric platform codes to the three platforms the code knows.
 */
package com.zensario.font;

public enum Platform {

  UNICODE(0),

  MACINTOSH(1),

  MICROSOFT(3);

  private final int code;

  Platform(final int code) {
    this.code = code;
  }

  public static Platform get(final int code) {
    for (final Platform platform : values()) {
      if (platform.code == code) {
        return platform;
      }
    }
    // Any code not listed gives null.
    return null;
  }

}
