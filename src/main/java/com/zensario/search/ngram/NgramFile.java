/*
 * Reads one n-gram index file from disk and answers queries against it. The constructor reads the
 * header, document ids and document lengths once and remembers where the term offset table starts.
 * Each query then reopens the file, splits the line into words and n-grams, and finds each n-gram
 * by binary search. hasMatches tests whether some document contains every n-gram, while
 * scoreDocuments ranks those documents with BM25. A read error during a query logs a warning,
 * deletes the file and yields no result.
 */
package com.zensario.search.ngram;

import com.zensario.base.domain.Preference;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

class NgramFile {

    private static final Logger logger = Logger.getLogger(NgramFile.class.getName());
    private static final byte[] MAGIC = new byte[] { 'N', 'G', 'R', 'M' };

    /**
     * Maps text to a file under the ngram directory, in a subdirectory named by its first two
     * characters: "hello" gives ngram/he/hello and "a" gives ngram/a/a. Missing directories are
     * created, and a failure to create one throws RuntimeException.
     */
    static File fileFor(String text) {
        var dir = Preference.DB_DIR.getDirectory("ngram");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("directory_make_failed: " + dir.getAbsolutePath());
        }
        var name = text.length() > 2
            ? text.substring(0, 2)
            : text;
        var file = new File(dir, name + "/" + text);
        var parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new RuntimeException("directory_make_failed: " + parent.getAbsolutePath());
        }
        return file;
    }

    static void deleteCache(String text) {
        var file = fileFor(text);
        FileOps.deleteFile(file);
    }

    private final File file;
    private final int documentCount;
    private final int termCount;
    private final List<String> documentIds;
    private final int[] documentLengths;
    private final double averageLength;
    private final long dataOffset;

    /**
     * Reads the bytes NGRM, an int version that must be 4, eight skipped bytes, then the document
     * and term counts, one length-prefixed id per document and one int length per document; the
     * data section starts where reading stops.
     */
    NgramFile(File indexFile) {
        this.file = indexFile;
        try (var raf = new RandomAccessFile(indexFile, "r")) {
            var magic = new byte[4];
            raf.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IllegalArgumentException(
                    "invalid_ngram_file: " + indexFile.getAbsolutePath()
                );
            }
            var version = raf.readInt();
            if (version != 4) {
                throw new IllegalArgumentException(
                    "unsupported_ngram_version: " + version
                );
            }
            raf.skipBytes(8);
            this.documentCount = raf.readInt();
            this.termCount = raf.readInt();
            this.documentIds = new ArrayList<>(documentCount);
            for (int i = 0; i < documentCount; i++) {
                documentIds.add(readTerm(raf));
            }
            this.documentLengths = new int[documentCount];
            var total = 0L;
            for (int i = 0; i < documentCount; i++) {
                documentLengths[i] = raf.readInt();
                total += documentLengths[i];
            }
            // With no documents the average stays 0.0, which scoreDocuments treats as a normalized
            // length of 1.
            this.averageLength = documentCount == 0
                ? 0.0
                : (double) total / documentCount;
            this.dataOffset = raf.getFilePointer();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns true only when at least one document holds every n-gram of the line, stopping at the
     * first n-gram with no postings or once the intersection is empty; a blank line, or one
     * yielding no n-grams, gives false.
     */
    final boolean hasMatches(
        String line) {
        if (StringUtils.isBlank(line)) {
            return false;
        }
        var ngrams = ngramsOf(line);
        try (var raf = new RandomAccessFile(file, "r")) {
            Set<Integer> docs = null;
            for (var ngram : ngrams) {
                var postings = findPostings(raf, ngram);
                if (postings.isEmpty()) {
                    return false;
                }
                if (docs == null) {
                    docs = new HashSet<>(postings.keySet());
                } else {
                    docs.retainAll(postings.keySet());
                }
                if (docs.isEmpty()) {
                    return false;
                }
            }
            return docs != null;
        } catch (IOException ex) {
            logger.log(
                Level.WARNING,
                file.getAbsoluteFile().getAbsolutePath(),
                ex);
            FileOps.deleteFile(file);
            return false;
        }
    }

    /**
     * Only documents containing every query n-gram are scored, and each n-gram adds its BM25 share
     * to each such document. The map lists document ids by falling score, with ties ordered by
     * document index.
     */
    final Map<String, Double> scoreDocuments(
        String line) {
        if (StringUtils.isBlank(line)) {
            return Collections.emptyMap();
        }
        var ngrams = ngramsOf(line);
        try (var raf = new RandomAccessFile(file, "r")) {
            Set<Integer> docs = null;
            var postings = new ArrayList<Map<Integer, Integer>>();
            for (var ngram : ngrams) {
                var termPostings = findPostings(raf, ngram);
                postings.add(termPostings);
                if (docs == null) {
                    docs = new HashSet<>(termPostings.keySet());
                } else {
                    docs.retainAll(termPostings.keySet());
                }
                if (docs.isEmpty()) {
                    return Collections.emptyMap();
                }
            }
            if (docs == null) {
                return Collections.emptyMap();
            }
            // BM25 scoring with k1 = 1.2 and b = 0.75
            var scores = new LinkedHashMap<Integer, Double>();
            for (var postingMap : postings) {
                var documentFrequency = postingMap.size();
                // With 10 documents and an n-gram found in 2 of them, idf = ln(1 + 8.5 / 2.5) = ln
                // 4.4 ≈ 1.48.
                var idf = Math.log(1 + ((documentCount - documentFrequency + 0.5) / (documentFrequency + 0.5)));
                for (var document : docs) {
                    var frequency = postingMap.get(document);
                    var length = documentLengths[document];
                    var normalizedLength = averageLength <= 0
                        ? 1.0
                        : (double) length / averageLength;
                    // 1.2 * (0.25 + 0.75 * normalizedLength) is k1 * (1 - b + b * length /
                    // average). For frequency 3 and average length this gives 3 + 1.2 = 4.2, and
                    // the term adds 1.48 * 3 * 2.2 / 4.2 ≈ 2.33, where 2.2 is k1 + 1.
                    var denominator = frequency + 1.2 * (0.25 + normalizedLength * 0.75);
                    scores.merge(
                        document,
                        idf * (frequency * 2.2 / denominator),
                        Double::sum);
                }
            }
            var sorted = new ArrayList<>(scores.entrySet());
            sorted.sort(
                Comparator.comparingDouble(Map.Entry<Integer, Double>::getValue)
                    .reversed()
                    .thenComparingInt(Map.Entry::getKey));
            var result = new LinkedHashMap<String, Double>();
            for (var entry : sorted) {
                result.put(
                    documentIds.get(entry.getKey()),
                    entry.getValue());
            }
            return result;
        } catch (IOException ex) {
            logger.log(
                Level.WARNING,
                file.getAbsoluteFile().getAbsolutePath(),
                ex);
            FileOps.deleteFile(file);
            return Collections.emptyMap();
        }
    }

    /**
     * Concatenates, in word order, the n-grams that NgramTokenizer with arguments 2 and 4 produces
     * for each word from WordSegmenter.
     */
    private static List<String> ngramsOf(String line) {
        var list = new ArrayList<String>();
        new WordSegmenter().tokenize(line).forEach(word -> {
            list.addAll(
                new NgramTokenizer(
                    2,
                    4).ngrams(word));
        });
        return list;
    }

    // binary search over the sorted term table
    private Map<Integer, Integer> findPostings(RandomAccessFile raf,
                                               String term) throws IOException {
        // The search relies on terms stored in String.compareTo order; readTerm leaves the file
        // pointer at that term's postings, which readPostings then reads directly.
        var low = 0;
        var high = termCount - 1;
        while (low <= high) {
            var mid = (low + high) >>> 1;
            var offset = termOffset(raf, mid);
            raf.seek(offset);
            var value = readTerm(raf);
            var cmp = value.compareTo(term);
            if (cmp == 0) {
                return readPostings(raf);
            } else if (cmp < 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return Collections.emptyMap();
    }

    private int termOffset(RandomAccessFile raf,
                           int term) throws IOException {
        // The table after dataOffset holds one 4-byte absolute offset per term, so term 5's offset
        // sits at dataOffset + 20.
        raf.seek(dataOffset + ((long) term << 2));
        return raf.readInt();
    }

    /**
     * Postings are an int count followed by that many pairs of document index and occurrence
     * count; the index selects into documentIds and documentLengths.
     */
    private static Map<Integer, Integer> readPostings(RandomAccessFile raf)
        throws IOException {
        var size = raf.readInt();
        var map = new LinkedHashMap<Integer, Integer>();
        for (int i = 0; i < size; i++) {
            var document = raf.readInt();
            var count = raf.readInt();
            map.put(document, count);
        }
        return map;
    }

    private static String readTerm(RandomAccessFile raf) throws IOException {
        // Terms and ids are stored as an unsigned 16-bit byte length, at most 65535, followed by
        // that many UTF-8 bytes.
        var size = Short.toUnsignedInt(raf.readShort());
        var bytes = new byte[size];
        raf.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

}
