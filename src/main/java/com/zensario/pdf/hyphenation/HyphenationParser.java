/*
 * Reads hyphenation pattern text into a PatternTrie. Lines before a line starting with
 * \hyphenation are added as patterns, and lines after it are added as exception rules. The trie is
 * built once the input ends. Any read failure is rethrown unchecked, and the reader is closed on
 * every path.
 */
package com.zensario.pdf.hyphenation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import org.apache.commons.lang3.StringUtils;

final class HyphenationParser {
    final PatternTrie parseFile(File file) {
        try {
            // The reader opened here is closed by parse, so this path needs no close of its own.
            return parse(new BufferedReader(new FileReader(file)));
        } catch (final FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static PatternTrie parse(final BufferedReader reader) {
        try {
            final PatternTrie trie;
            String line;
            boolean patterns = true;
            trie = new PatternTrie();

            while ((line = reader.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    // skip blank lines
                } else {
                    final char c = line.charAt(0);
                    // Lines starting with %, } or \ carry no data and are skipped. Only a
                    // \hyphenation line changes state, and nothing switches back to patterns
                    // afterwards.
                    if (c == '%' || c == '}' || c == '\\') {
                        // everything after \hyphenation is an exception rule
                        if (c == '\\' && line.startsWith("\\hyphenation")) {
                            patterns = false;
                        }
                    } else if (patterns) {
                        trie.addPattern(line);
                    } else {
                        trie.addRule(line);
                    }
                }
            }
            trie.build();
            return trie;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        } finally {
            com.zensario.util.AppUtils.textHelper.closeQuietly(reader);
        }
    }
}
