/*
 * Names six list indent levels and maps each to a class name.
 */
package com.zensario.theme;

public enum IndentType
{
    ORDERED_LIST1,
    ORDERED_LIST2,
    ORDERED_LIST3,
    UNORDERED_LIST1,
    UNORDERED_LIST2,
    UNORDERED_LIST3;

    public final String getClassName()
    {
        // ORDERED_LIST2 yields "ordered_list2_indent".
        return toString().toLowerCase() + "_indent";
    }
}
