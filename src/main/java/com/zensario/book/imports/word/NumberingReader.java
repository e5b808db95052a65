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
 * Reads word/numbering.xml: each w:num names an abstract numbering, whose w:lvl entries carry the
 * number format per level. A list is ordered unless its format is "bullet" or "none".
 */
final class NumberingReader {

    /** numId -> abstractNumId */
    private final Map<String, String> numbers = new HashMap<>();
    /** abstractNumId -> (ilvl -> numFmt) */
    private final Map<String, Map<String, String>> formats = new HashMap<>();

    /**
     * The whole file is read here. A missing file leaves both maps empty, so every list reads as
     * unordered.
     */
    NumberingReader(File numberingFile) {
        if (!numberingFile.exists()) {
            return;
        }
        try (InputStream in = Files.newInputStream(numberingFile.toPath())) {
            Document doc = AppUtils.pageHelper.parse(in);
            NodeList abstracts = doc.getElementsByTagName("w:abstractNum");
            for (int i = 0; i < abstracts.getLength(); i++) {
                Element abstractNum = (Element) abstracts.item(i);
                Map<String, String> levels = new HashMap<>();
                // getElementsByTagName searches all descendants, so nested w:lvl entries are
                // collected too; a repeated ilvl keeps the last one read.
                NodeList lvls = abstractNum.getElementsByTagName("w:lvl");
                for (int j = 0; j < lvls.getLength(); j++) {
                    Element lvl = (Element) lvls.item(j);
                    NodeList numFmt = lvl.getElementsByTagName("w:numFmt");
                    // A level without w:numFmt maps to null, which isOrderedList treats as
                    // unordered.
                    levels.put(lvl.getAttribute("w:ilvl"), numFmt.getLength() == 0 ? null : ((Element) numFmt.item(0)).getAttribute("w:val"));
                }
                formats.put(abstractNum.getAttribute("w:abstractNumId"), levels);
            }
            NodeList nums = doc.getElementsByTagName("w:num");
            for (int i = 0; i < nums.getLength(); i++) {
                Element num = (Element) nums.item(i);
                NodeList abstractIds = num.getElementsByTagName("w:abstractNumId");
                // A w:num without w:abstractNumId is left out and so reads as unordered.
                if (abstractIds.getLength() > 0) {
                    numbers.put(num.getAttribute("w:numId"), ((Element) abstractIds.item(0)).getAttribute("w:val"));
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    final boolean isOrderedList(String numId) {
        return isOrderedList(numId, "0");
    }

    final boolean isOrderedList(String numId, String level) {
        // An unknown numId looks up null, which finds no formats, so the answer is false.
        Map<String, String> levels = formats.get(numbers.get(numId));
        if (levels == null) {
            return false;
        }
        // A null level falls back to the top level "0". A format of "decimal" is ordered;
        // "bullet", "none" or a missing format is not.
        String format = levels.get(level == null ? "0" : level);
        return format != null && !"bullet".equals(format) && !"none".equals(format);
    }
}
