/*
 * Uploads a gzip-compressed tar of fonts. The archive is first decompressed to a sibling tar file.
 * Every non-directory entry whose name ends in ttf or ttc is then copied flat into the font
 * directory, and each extracted file goes through importFile. Any exception is logged as a
 * warning. Both the tar and the uploaded archive are deleted in the finally block.
 */
package com.zensario.font;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.tar.TarEntry;
import com.zensario.base.tool.archive.tar.TarInputStream;
import com.zensario.util.FileIoUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class TarGzFontFile extends FontFile {

  private static final Logger logger = Logger.getLogger(TarGzFontFile.class.getName());

  public TarGzFontFile(File file) {
    super(file);
  }

  @Override
  public final void upload() {
    File tarFile = null;

    try {
      tarFile = gunzip();

      for (File fontFile : extractFonts(tarFile)) {
        importFile(fontFile);
      }
    } catch (Exception e) {
      logger.log(Level.WARNING, e.getMessage(), e);
    } finally {
      FileOps.deleteFile(tarFile);
      FileOps.deleteFile(file);
    }
  }

  private File gunzip() {
    InputStream gis = null;
    OutputStream os = null;

    try {
      // The tar path is the archive's absolute path with the .gz text removed; for example,
      // fonts.tar.gz becomes fonts.tar.
      File tarFile = new File(file.getAbsolutePath().replaceAll(".gz", ""));
      gis = new GZIPInputStream(Files.newInputStream(file.toPath()));
      os = Files.newOutputStream(tarFile.toPath());

      byte[] buffer = new byte[1024];
      int len;
      int counter = 0;
      // Copies in 1 KB chunks until read returns no bytes. An IOException is rethrown unchecked,
      // so the catch in upload logs it.
      while ((len = gis.read(buffer)) > 0) {
        os.write(buffer, 0, len);
        if (counter++ == 1000) {
          counter = 0;
        }
      }

      return tarFile;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      FileIoUtils.closeQuietly(gis, os);
    }
  }

  private static List<File> extractFonts(File tarFile) throws IOException {
    List<File> ttfFiles = new ArrayList<>();
    TarInputStream fis = null;
    try {
      fis = new TarInputStream(Files.newInputStream(tarFile.toPath()));

      TarEntry entry = fis.getNextEntry();

      while (entry != null) {
        if (!entry.isDirectory() && (entry.getName().endsWith("ttf") || entry.getName().endsWith("ttc"))) {
          // Directory parts of the entry name are dropped. Entries that share a base name in
          // different folders therefore write to the same file in the font directory, and the
          // later one wins.
          String fileName = entry.getName().substring(entry.getName().lastIndexOf("/") + 1);
          File ttfFile = new File(Preference.FONT_DIR.getDirectory(), fileName);
          FileOps.createDirectory(ttfFile.getParentFile());
          FileOutputStream fos = new FileOutputStream(ttfFile);
          fis.copyCurrentEntry(fos);
          fos.close();
          ttfFiles.add(ttfFile);
        }
        entry = fis.getNextEntry();
      }
    } finally {
      FileIoUtils.closeQuietly(fis);
    }
    return ttfFiles;
  }

}
