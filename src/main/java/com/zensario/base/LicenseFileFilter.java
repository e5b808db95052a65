/*
 * Accepts only file names ending in ".license", except those starting with "drive", "book_plus" or
 * "visual"; "app.license" passes, "drive.license" does not.
 */
package com.zensario.base;

import java.io.File;
import java.io.FilenameFilter;

public final class LicenseFileFilter implements FilenameFilter {

    @Override
    public final boolean accept(File dir, String name) {
        if (!name.endsWith(".license")) {
            return false;
        }
        if (name.startsWith("drive")) {
            return false;
        }
        if (name.startsWith("book_plus")) {
            return false;
        }
        if (name.startsWith("visual")) {
            return false;
        }
        return true;
    }
}
