/*
 * Unpacks every file entry of an uploaded zip into the font directory, keeping only the base name.
 * It then runs importFile on each extracted file. Entries are not filtered by extension, so
 * non-font files reach importFile too; importFile deletes them only if registration throws
 * IllegalArgumentException. Errors are logged as warnings, and the uploaded zip is deleted in
 * every case.
 */
package com.zensario.font;

import com.zensario.base.domain.Preference;
import com.zensario.util.FileOps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFontFile extends FontFile {

  private static final Logger logger = Logger.getLogger(ZipFontFile.class.getName());

  public ZipFontFile(File file) {
    super(file);
  }

  @Override
  public final void upload() {
    try {
      List<File> ttfFiles = new ArrayList<>();
      final int BUFFER = 1024;
      BufferedOutputStream dest;
      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())));
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        byte[] buf = new byte[BUFFER];
        // Strips directory parts of the name. A name ending in a slash becomes empty and is
        // skipped, along with directory entries.
        String fileName = entry.getName().substring(entry.getName().lastIndexOf("/") + 1);
        if (entry.isDirectory() || fileName.isEmpty()) {
          continue;
        }
        File ttfFile = new File(Preference.FONT_DIR.getDirectory(), fileName);
        FileOutputStream fos = new FileOutputStream(ttfFile);
        dest = new BufferedOutputStream(fos, BUFFER);
        int count;
        // read returns -1 at the end of the current entry, not the end of the archive, so this
        // loop copies exactly one entry.
        while ((count = zis.read(buf, 0, BUFFER)) != -1) {
          dest.write(buf, 0, count);
        }
        dest.flush();
        dest.close();
        ttfFiles.add(ttfFile);
      }
      zis.close();

      // Registration starts only after every entry is extracted and the zip is closed.
      for (File ttfFile : ttfFiles) {
        importFile(ttfFile);
      }
    } catch (Exception e) {
      logger.log(Level.WARNING, e.getMessage(), e);
    } finally {
      FileOps.deleteFile(file);
    }
  }

}
