package com.zensario.base.tool.tar;

import java.io.File;

/**
 * An entry of a tar archive, built from its header bytes.
 */
public final class TarEntry {
    /** Space for the name */
    private StringBuilder name;

    /** The entry type flag */
    private byte linkFlag;

    /** Space for the modification time */
    private long modTime;

    /** Number of bytes for this entry */
    private long size;

    /** User ID */
    private int userId;

    /** Space for the user name */
    private StringBuilder userName;

    /** Group ID */
    private int groupId;

    /** Space for the group name */
    private StringBuilder groupName;

    /** Major device id */
    private int devMajor;

    /** Minor device id */
    private int devMinor;

    /** Space for the link name */
    private StringBuilder linkName;

    /** Space for "ustar" or spaces */
    private StringBuilder magic;

    /** File mode */
    private int mode;

    /** The entry's file reference */
    private final File file;

    /**
     * Construct an empty entry and prepares the header values.
     */
    private TarEntry() {
        // Name and link name start empty, so an entry built this way has a name even before the
        // header is parsed.
        name = new StringBuilder("");
        linkName = new StringBuilder("");

        magic = new StringBuilder("ustar");
        // The user name falls back to an empty string when the property is unset, and is cut to 31
        // characters so it fits the 32-byte user name field.
        String user = System.getProperty("user.name", "");
        if (user.length() > 31) {
            user = user.substring(0, 31);
        }

        userId = 0;
        groupId = 0;
        userName = new StringBuilder(user);
        groupName = new StringBuilder("");
        file = null;
    }

    /**
     * Construct an entry from an archive's header bytes. File is set to null.
     * @param header The header bytes from a tar archive of entry
     */
    public TarEntry(final byte[] header) {
        // The private constructor runs first so that fields the header does not set, such as file,
        // keep its defaults.
        this();
        // Field offsets and widths follow the ustar header layout: name 0..99, mode 100, uid 108,
        // gid 116, size 124, mtime 136.
        name = TarUtils.parseName(header, 0, 100);
        mode = (int) TarUtils.parseOctal(header, 100, 8);
        userId = (int) TarUtils.parseOctal(header, 108, 8);
        groupId = (int) TarUtils.parseOctal(header, 116, 8);
        size = TarUtils.parseOctal(header, 124, 12);
        modTime = TarUtils.parseOctal(header, 136, 12);

        // The entry type is a single raw byte, for example '5' for a directory or 'L' for a GNU
        // long-name block.
        linkFlag = header[156];

        linkName = TarUtils.parseName(header, 157, 100);
        // The magic field is parsed as text, so a header with "ustar" or one padded with spaces
        // both give a readable value here.
        magic = TarUtils.parseName(header, 257, 8);
        // A POSIX ustar header may hold the leading directories of a long path in the prefix field.
        if (header[262] == 0 && magic.toString().startsWith("ustar")) {
            StringBuilder prefix = TarUtils.parseName(header, 345, 155);
            if (prefix.length() > 0) {
                name = prefix.append('/').append(name);
            }
        }
        userName = TarUtils.parseName(header, 265, 32);
        groupName = TarUtils.parseName(header, 297, 32);
        devMajor = (int) TarUtils.parseOctal(header, 329, 8);
        devMinor = (int) TarUtils.parseOctal(header, 337, 8);
    }

    /**
     * Determine if the two entries are equal. Equality is determined by the two entries' names.
     * @param obj The Object to compare to
     * @return true if obj is a TarEntry that has the same name as this entry.
     */
    @Override
    public boolean equals(final Object obj) {
        // The class must match exactly, so a subclass instance is never equal to a TarEntry.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            return name.toString().equals(((TarEntry) obj).name.toString());
        }
    }

    /**
     * Calculate a hash code for the entry based on the name.
     * @return The hash code of the entry's name
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // This is kept consistent with equals, since both rely only on the name's string form.
        return name.toString().hashCode();
    }

    /**
     * Get the entry's name.
     * @return the entry name
     */
    public String getName() {
        return name.toString();
    }

    /**
     * Set the entry's name.
     * @param name the entry name to set
     */
    public void setName(final String name) {
        this.name = new StringBuilder(name);
    }

    /**
     * @return the entry size
     */
    public long getSize() {
        return size;
    }

    /**
     * Determine if this entry is a header for an extended Gnu tar block.
     * @return true if the entry is an extended Gnu block header
     */
    public boolean isGnuLongName() {
        // Both the 'L' type and the fixed name are required; either one alone is treated as an
        // ordinary entry.
        return linkFlag == 'L' && name.toString().equals("././@LongLink");
    }

    /**
     * Is this a directory file?
     */
    public boolean isDirectory() {
        // Either the directory type flag or a trailing slash on the name is enough, so older
        // headers without the flag still count.
        if (linkFlag == '5') {
            return true;
        } else if (name.toString().endsWith("/")) {
            return true;
        } else {
            return false;
        }
    }
}
