/*
 * Checks whether a line starts with a heading or list prefix in the converted notation: one to
 * three '#' or '*' characters, or a '+' after one or two of them, followed by a space. "#### x"
 * gives false because its fourth character is not a space.
 */
package com.zensario.markdown.domain;

public final class MarkdownPrefix {

    public static boolean isHeadingLine(String line) {
        if (line.startsWith("# ")
            || line.startsWith("## ")
            || line.startsWith("#+ ")
            || line.startsWith("### ")
            || line.startsWith("##+ ")) {
            return true;
        }
        return false;
    }

    public static boolean isListLine(String line) {
        if (line.startsWith("* ")
            || line.startsWith("** ")
            || line.startsWith("*+ ")
            || line.startsWith("*** ")
            || line.startsWith("**+ ")) {
            return true;
        }
        return false;
    }

}
