/*
 * Writes a Theme in the XML template form that XmlThemeLoader reads: a theme element with id and
 * name, then one style element per style holding property elements and substyle references by
 * name. Output goes to the Writer given to write, which is kept in a field for the helpers and is
 * not closed here. I/O failures surface as RuntimeException.
 */
package com.zensario.theme.loader;

import com.zensario.theme.CssProperty;
import com.zensario.theme.Style;
import com.zensario.theme.Theme;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Serialize a theme to an XML theme template.
 */
public final class ThemeWriter {

    private final Theme theme;
    private Writer out;

    public ThemeWriter(Theme theme) {
        this.theme = theme;
    }

    public final void write(Writer writer) {
        this.out = writer;

        try {
            // writeLine appends its own newline, so this line and the closing style tag, which
            // already end in \n, are each followed by an empty line.
            writeLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writeFormatted("<theme id=\"%s\" name=\"%s\">\n", theme.getId(), StringEscapeUtils.escapeXml10(theme.getName()));

            for (Style style : theme.getStyles()) {
                writeFormatted("  <style id=\"%s\">", style.getName());

                for (CssProperty property : style.getProperties()) {
                    writeFormatted(
                            "    <property name=\"%s\" value=\"%s\" />",
                            property.getType().toString().toLowerCase(),
                            StringEscapeUtils.escapeXml10(property.getValue())
                    );
                }

                for (Style substyle : style.getSubstyles()) {
                    writeFormatted("    <substyle ref=\"%s\" />", substyle.getName());
                }

                writeLine("  </style>\n");
            }

            writeLine("</theme>");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeFormatted(String format, Object ... args) throws IOException {
        writeLine(String.format(format, args));
    }

    private void writeLine(String line) throws IOException {
        out.write(line + "\n");
    }

}
