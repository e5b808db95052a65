/*
 * Parses a version string into numeric major, minor, patch and build parts, and compares two
 * versions by major first and then by build. Minor and patch are parsed but take no part in any
 * comparison. A version whose major or build stays zero is invalid: it counts as newer than
 * anything in isNewerThan and older than nothing in isOlderThan.
 */
package com.zensario;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class BookVersion {
    private int major;
    private int minor;
    private int patch;
    private int build;

    /**
     * Fields stay zero for blank input, or for input that starts with "@" once the prefixes are
     * removed, so isValid is false; non-numeric parts throw NumberFormatException.
     */
    public BookVersion(String bookVersion) {
        if (StringUtils.isBlank(bookVersion))
            return;

        String version = bookVersion;
        // The longer prefix is removed first, since removing the shorter one first would leave the
        // rest of the longer one in front of the number.
        if ((version = version.replaceFirst("3Rabbitz-Book-", "").replaceFirst("3Rabbitz-", "")).startsWith("@"))
            return;

        if (!version.contains("_")) {
            if (!version.contains("-")) {
                // A bare number such as "12345" becomes major 2, build 12345.
                this.build = Integer.parseInt(version);
                this.major = 2;
            } else {
                final int dash = version.indexOf("-");
                this.major = Integer.parseInt(version.substring(0, dash));
                // For example, "5-100" gives major 5 and build 100; the two special leading values
                // are remapped to majors 3 and 4.
                if (this.major == 2015) {
                    this.major = 3;
                } else if (this.major == 2020) {
                    this.major = 4;
                }
                this.build = Integer.parseInt(version.substring(dash + 1));
            }
        } else {
            final int underscore = version.indexOf("_");
            // For example, "1.2.3_456" gives 1, 2 and 3 with build 456; fewer than three
            // dot-separated parts throws ArrayIndexOutOfBoundsException.
            final String[] split = version.substring(0, underscore).split(Pattern.quote("."));
            this.major = Integer.parseInt(split[0]);
            this.minor = Integer.parseInt(split[1]);
            this.patch = Integer.parseInt(split[2]);
            this.build = Integer.parseInt(version.substring(underscore + 1));
        }
    }

    public final boolean isValid() {
        return this.major != 0 && this.build != 0;
    }

    public final boolean isNewerThan(String bookVersion) {
        if (!this.isValid()) {
            return true;
        }
        BookVersion other;
        if ((other = new BookVersion(bookVersion)).isValid()) {
            // With the same major only the build decides, so "4-10" is newer than "4-9"; otherwise
            // the higher major wins whatever the builds are.
            if (this.major == other.major) {
                return this.build > other.build;
            }
            return this.major > other.major;
        }
        return true;
    }

    public final boolean isOlderThan(String bookVersion) {
        if (!this.isValid()) {
            return false;
        }
        BookVersion other;
        if ((other = new BookVersion(bookVersion)).isValid()) {
            if (this.major == other.major) {
                return this.build < other.build;
            }
            return this.major < other.major;
        }
        return false;
    }

    @Override
    public final String toString() {
        // Only major and build are printed, e.g. "2 12345".
        return String.format("%d %d", this.major, this.build);
    }
}
