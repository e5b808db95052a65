/*
 * Measures how full the partition holding a given file or directory is, fixing the percentage at
 * construction, and lets two measurements be compared by their file store.
 */
package com.zensario.system.domain;

import com.zensario.model.Model;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;

public class DirectoryUsage extends Model {
    private final FileStore fileStore;
    private final float usage;
    private final String path;

    /**
     * 指定したファイルが含まれているパーティションの使用量を計測して保持する<br>
     * 計測対象の指定はディレクトリでもファイルでもよい
     * @param directory 計測したいディレクトリ
     */
    public DirectoryUsage(File directory) {
        try {
            fileStore = Files.getFileStore(directory.toPath());
            long total = fileStore.getTotalSpace();
            long free = fileStore.getUsableSpace();
            // Usable space is what this JVM may write, so space it cannot use counts as used; for
            // example, 200 GB total and 50 GB usable gives 100 * 150 / 200 = 75.0.
            usage = (float)(100 * (total - free)) / total;
            path = directory.getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getPath() {
        return path;
    }

    public float getUsage() {
        return usage;
    }

    public final boolean isSameFileStore(DirectoryUsage other) {
        return (fileStore.equals(other.fileStore));
    }
}
