/*
 * Enumerates table tags and converts between constants and tag strings in both directions.
 */
package com.zensario.font.table;

public enum TableTag {

    CMAP,
    GLYF,
    HEAD,
    HHEA,
    HMTX,
    LOCA,
    MAXP,
    NAME,
    POST,
    CVT,
    FPGM,
    HDMX,
    KERN,
    OS_2,
    PREP,
    CFF;

    private String displayName;

    /**
     * Builds a new nine-element array on each call.
     */
    public static TableTag[] getRequired() {

        return new TableTag[] {
                CVT,
                FPGM,
                GLYF,
                HEAD,
                HHEA,
                HMTX,
                LOCA,
                MAXP,
                PREP
        };
    }

    public static TableTag getTag(String name) {

        // Normalizing lets "OS/2" match OS_2 and "cvt " match CVT; unknown names give null.
        name = name.toUpperCase().trim().replace("/", "_");

        try {
            return valueOf(name);

        } catch (IllegalArgumentException e) {
        }
        return null;
    }

    public final String getName() {

        // Computed on the first call and cached per constant; for example, HMTX gives "hmtx", and
        // CVT keeps its trailing space.
        if (displayName == null) {

            if (this == OS_2) {
                displayName = "OS/2";

            } else if (this == CVT) {
                displayName = "cvt ";

            } else {
                displayName = toString().toLowerCase();
            }
        }
        return displayName;
    }
}
