package com.zensario.book.editor;

/** 
 * Splits a line starting with #, * or + into its marker prefix
 * (up to and including the first space) and the remaining text.
 */
final class PrefixedLine {

    String prefix;
    String text;

    PrefixedLine(String rawLine) {

        this.text = rawLine;
        
        // Lines of two characters or fewer, or with no space, keep their whole text unprefixed,
        // e.g. "# Title" gives prefix "# " and text "Title".
        if (rawLine != null && rawLine.length() > 2) {
            
            //header, item, sub
            char w0 = rawLine.charAt(0);
            
            if (w0 == '#' || w0 == '*' || w0 == '+') {
                
                int pos = rawLine.indexOf(' ');
                
                if (pos != -1) {
                    
                    this.prefix = rawLine.substring(0, pos + 1);
                    this.text = rawLine.substring(pos + 1);
                }
            }    
        }

    }
}
