/*
 * Maps CFF DICT operator codes to names through a fixed static table, where each entry pairs a
 * name with an OperatorKey. The constructors are private, so the table holds the only instances.
 * find scans the table in insertion order and returns the first entry whose key matches the op and
 * sub-op, or null when none does. One-byte operators are stored with sub-op 0, which is the value
 * DictParser passes for them.
 */
package com.zensario.font.cff;

import java.util.ArrayList;
import java.util.List;

final class DictOperator {

    private static final List<DictOperator> OPERATORS = new ArrayList<>();
    private final String name;
    private final OperatorKey key;

    static {
        // Runs once when the class loads; nothing else in the class adds to or removes from the
        // list.
        OPERATORS.add(new DictOperator("version", 0));
        OPERATORS.add(new DictOperator("Notice", 1));
        OPERATORS.add(new DictOperator("Copyright", 12, 0));
        OPERATORS.add(new DictOperator("FullName", 2));
        OPERATORS.add(new DictOperator("FamilyName", 3));
        OPERATORS.add(new DictOperator("Weight", 4));
        OPERATORS.add(new DictOperator("isFixedPitch", 12, 1));
        OPERATORS.add(new DictOperator("ItalicAngle", 12, 2));
        OPERATORS.add(new DictOperator("UnderlinePosition", 12, 3));
        OPERATORS.add(new DictOperator("UnderlineThickness", 12, 4));
        OPERATORS.add(new DictOperator("CharstringType", 12, 5));
        OPERATORS.add(new DictOperator("Copyright", 12, 6));
        OPERATORS.add(new DictOperator("FontMatrix", 12, 7));
        OPERATORS.add(new DictOperator("UniqueID", 13));
        OPERATORS.add(new DictOperator("FontBBox", 5));
        OPERATORS.add(new DictOperator("StrokeWidth", 12, 8));
        OPERATORS.add(new DictOperator("XUID", 14));
        OPERATORS.add(new DictOperator("charset", 15));
        OPERATORS.add(new DictOperator("Encoding", 16));
        OPERATORS.add(new DictOperator("CharStrings", 17));
        OPERATORS.add(new DictOperator("Private", 18));
        OPERATORS.add(new DictOperator("SyntheticBase", 12, 20));
        OPERATORS.add(new DictOperator("PostScript", 12, 21));
        OPERATORS.add(new DictOperator("BaseFontName", 12, 22));
        OPERATORS.add(new DictOperator("BaseFontBlend", 12, 23));
        OPERATORS.add(new DictOperator("ROS", 12, 30));
        OPERATORS.add(new DictOperator("CIDFontVersion", 12, 31));
        OPERATORS.add(new DictOperator("CIDFontRevision", 12, 32));
        OPERATORS.add(new DictOperator("CIDFontType", 12, 33));
        OPERATORS.add(new DictOperator("CIDCount", 12, 34));
        OPERATORS.add(new DictOperator("UIDBase", 12, 35));
        OPERATORS.add(new DictOperator("FDArray", 12, 36));
        OPERATORS.add(new DictOperator("FDSelect", 12, 37));
        OPERATORS.add(new DictOperator("FontName", 12, 38));
        OPERATORS.add(new DictOperator("BlueValues", 6));
        OPERATORS.add(new DictOperator("OtherBlues", 7));
        OPERATORS.add(new DictOperator("FamilyBlues", 8));
        OPERATORS.add(new DictOperator("FamilyOtherBlues", 9));
        OPERATORS.add(new DictOperator("BlueScale", 12, 9));
        OPERATORS.add(new DictOperator("BlueShift", 12, 10));
        OPERATORS.add(new DictOperator("BlueFuzz", 12, 11));
        OPERATORS.add(new DictOperator("StdHW", 10));
        OPERATORS.add(new DictOperator("StdVW", 11));
        OPERATORS.add(new DictOperator("StemSnapH", 12, 12));
        OPERATORS.add(new DictOperator("StemSnapV", 12, 13));
        OPERATORS.add(new DictOperator("ForceBold", 12, 14));
        OPERATORS.add(new DictOperator("LanguageGroup", 12, 17));
        OPERATORS.add(new DictOperator("ExpansionFactor", 12, 18));
        OPERATORS.add(new DictOperator("initialRandomSeed", 12, 19));
        OPERATORS.add(new DictOperator("Subrs", 19));
        OPERATORS.add(new DictOperator("defaultWidthX", 20));
        OPERATORS.add(new DictOperator("nominalWidthX", 21));
    }

    /**
     * Does a linear search and returns null for any pair not in the table, for example op 12 with
     * sub-op 39.
     */
    static DictOperator find(int op, int subOp) {
        for (DictOperator o : OPERATORS) {
            if (o.key.matches(op, subOp)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Builds a key with sub-op 0, which find(op, 0) matches.
     */
    private DictOperator(String name, int op) {
        this.name = name;
        this.key = new OperatorKey(op);
    }

    /**
     * Builds the key for an escaped operator, with first byte 12 and the given second byte.
     */
    private DictOperator(String name, int op, int subOp) {
        this.name = name;
        this.key = new OperatorKey(12, subOp);
    }

    final String getName() {
        return name;
    }

    final OperatorKey getKey() {
        return key;
    }
}
