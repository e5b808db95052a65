/*
 * Parses the footnotes file lazily, on the first lookup, into a map from footnote id to text. A
 * footnote's text is built from the content of each of its paragraphs, as given by the shared
 * WordContentParser. Each part is trimmed, blank parts are skipped, and the rest are joined by
 * single spaces.
 */
package com.zensario.book.imports.word;

import com.zensario.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads word/footnotes.xml on first use and gives the phrase text of a footnote, its paragraphs
 * joined by a space. Footnote relationships (links, images) are looked up as footnote ids.
 */
final class FootnoteReader {

    private final File footnoteFile;
    private final WordContentParser parser;
    /**
     * Null means the file has not been read yet. An empty map means the file was absent or held no
     * footnotes.
     */
    private Map<String, String> notes;

    FootnoteReader(File footnoteFile, WordContentParser parser) {
        this.footnoteFile = footnoteFile;
        this.parser = parser;
    }

    final String getFootnoteText(String id) {
        if (notes == null) {
            notes = readNotes();
        }
        // An id with no footnote yields null.
        return notes.get(id);
    }

    private Map<String, String> readNotes() {
        Map<String, String> result = new HashMap<>();
        // A missing file gives an empty map, so every lookup returns null instead of failing.
        if (!footnoteFile.exists()) {
            return result;
        }
        try (InputStream in = Files.newInputStream(footnoteFile.toPath())) {
            Document doc = AppUtils.pageHelper.parse(in);
            NodeList footnotes = doc.getElementsByTagName("w:footnote");
            for (int i = 0; i < footnotes.getLength(); i++) {
                Element footnote = (Element) footnotes.item(i);
                StringBuilder text = new StringBuilder();
                NodeList paragraphs = footnote.getElementsByTagName("w:p");
                for (int j = 0; j < paragraphs.getLength(); j++) {
                    String content = parser.extractContent((Element) paragraphs.item(j), true);
                    // Null or blank paragraphs are skipped so no extra spaces appear, e.g.
                    // paragraphs " A ", "" and "B" give "A B".
                    if (content == null || content.trim().isEmpty()) {
                        continue;
                    }
                    if (text.length() > 0) {
                        text.append(' ');
                    }
                    text.append(content.trim());
                }
                // A footnote without content maps to an empty string, not null.
                result.put(footnote.getAttribute("w:id"), text.toString());
            }
        } catch (Exception ex) {
            // Any read or parse failure is rethrown unchecked. Because notes is only assigned on
            // success, the next lookup tries to read the file again.
            throw new RuntimeException(ex);
        }
        return result;
    }
}
