/*
 * Holds a file, its display name and an enabled flag in final public fields.
 */
package com.zensario.api.domain;

import java.io.File;

// 文件入口
public final class FileEntry {
    public final File file;
    public final String name;
    public final boolean enabled;

    public FileEntry(File file, String displayName, boolean enabled) {
        this.file = file;
        this.name = displayName;
        this.enabled = enabled;
    }
}
