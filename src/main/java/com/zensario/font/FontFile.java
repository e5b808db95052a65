/*
 * Picks an upload strategy from the file suffix. .tar.gz and .zip archives get subclasses that
 * unpack them, and any other file is registered directly. importFile registers one font with
 * FontRegistry and logs the uploading user. If registration rejects the font with
 * IllegalArgumentException, importFile deletes the file instead.
 */
package com.zensario.font;

import com.zensario.base.RequestContext;
import com.zensario.util.FileOps;

import java.io.File;
import java.util.logging.Logger;

public class FontFile {

  private static final Logger logger = Logger.getLogger(FontFile.class.getName());

  protected final File file;

  public static FontFile create(File file) {
    String name = file.getName();
    if (name.endsWith(".tar.gz")) {
      return new TarGzFontFile(file);
    } else if (name.endsWith(".zip")) {
      return new ZipFontFile(file);
    } else {
      return new FontFile(file);
    }
  }

  public FontFile(File file) {
    this.file = file;
  }

  public void upload() {
    importFile(file);
  }

  protected static void importFile(File file) {
    try {
      FontRegistry.getInstance().register(file);
      logger.info("font(" + file.getName() + ")_uploaded_by_" + RequestContext.getUser());
    } catch (IllegalArgumentException e) {
      FileOps.deleteFile(file);
    }
  }

}
