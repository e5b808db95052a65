/*
 * Builds the binary n-gram index file for one book. Each chapter title becomes a numbered
 * document, and so does each element's plain text for chapters without a reference. The documents
 * are tokenized in parallel into a sorted map from n-gram to per-document frequencies. The file is
 * written as a header, the document ids, the document lengths, an offset table and the dictionary,
 * and the offset table is then patched with each dictionary entry's absolute byte position.
 */
package com.zensario.search.ngram;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.outline.HtmlToText;
import com.zensario.util.FileOps;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.apache.commons.io.output.CountingOutputStream;

public final class IndexWriter {

    /**
     * These four bytes open every index file. The version int follows them, and isOutdated reads
     * it after skipping these bytes.
     */
    private final static byte[] MAGIC = new byte[]{'N', 'G', 'R', 'M'};

    public final void writeIndex(Book book) throws IOException {
        RequestContext.cacheModel(book);
        Book currentBook = book;
        List<IndexEntry> entries = new ArrayList<>();
        HtmlToText extractor = new HtmlToText();
        // order gives each entry its slot in docIds and docLengths and is the document number
        // stored in the postings.
        int order = 0;

        for (Chapter chapter : currentBook.getChapters()) {
            // Titles are keyed "c:" plus the chapter id so searches can tell them apart from
            // element ids.
            entries.add(new IndexEntry(order++, "c:" + chapter.getId(),
                    chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD)));

            // A chapter with a reference contributes only its title.
            if (!chapter.hasReference()) {
                for (ChapterElement element : chapter.getElements()) {
                    entries.add(new IndexEntry(order++, element.getId(),
                            extractor.toPlainText(element.getContent(), element.getStyleType())));
                }
            }
        }

        int[] docLengths = new int[entries.size()];
        // The skip-list map keeps the n-grams in ascending string order, so the dictionary below
        // is written sorted. The concurrent inner maps let parallel entries add postings to the
        // same n-gram.
        ConcurrentMap<String, ConcurrentMap<Integer, Integer>> index = new ConcurrentSkipListMap<>();

        entries.parallelStream().forEach(entry -> {
            WordSegmenter segmenter = new WordSegmenter();
            NgramTokenizer tokenizer = new NgramTokenizer(2, 4);
            Map<String, Integer> freqCount = new HashMap<>();
            int docLength = 0;

            if (entry.content != null) {
                for (String segment : WordSegmenter.tokenize(entry.content)) {
                    for (String ngram : tokenizer.ngrams(segment)) {
                        freqCount.merge(ngram, 1, Integer::sum);
                        // docLength counts the distinct n-grams of each segment, because ngrams
                        // returns a set. The word "book" adds 6 (book, bo, oo, ok, boo, ook), and
                        // the same word twice adds 12.
                        docLength++;
                    }
                }
            }

            // Each entry writes only its own slot, so parallel tasks never share an array element.
            docLengths[entry.index] = docLength;

            for (Map.Entry<String, Integer> ngramFreq : freqCount.entrySet()) {
                String ngram = ngramFreq.getKey();
                ConcurrentMap<Integer, Integer> postings = index.computeIfAbsent(ngram, k -> new ConcurrentHashMap<>());
                // One task handles each document, so a document's frequency for an n-gram is put
                // exactly once.
                postings.put(entry.index, ngramFreq.getValue());
            }
        });

        List<String> docIds = entries.stream()
                .map(entry -> entry.key)
                .collect(Collectors.toList());

        List<String> sortedNgrams = new ArrayList<>(index.keySet());
        int[] dictOffsets = new int[sortedNgrams.size()];

        File indexFile = NgramFile.fileFor(book.getId());
        FileOps.createDirectory(indexFile.getParentFile());

        long offsetTableStart;

        try (FileOutputStream fileStream = new FileOutputStream(indexFile);
             BufferedOutputStream stream = new BufferedOutputStream(fileStream);
             CountingOutputStream counting = new CountingOutputStream(stream);
             DataOutputStream out = new DataOutputStream(counting)) {

            out.write(MAGIC);
            // Format version 4; readers treat a file with a lower version as outdated.
            out.writeInt(4);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(docIds.size());
            // The header is 24 bytes: magic 4, version 4, timestamp 8, document count 4, n-gram
            // count 4.
            out.writeInt(index.size());

            for (String id : docIds) {
                writeString(out, id);
            }

            for (int len : docLengths) {
                out.writeInt(len);
            }

            // The counting stream counts every byte from the start of the file, so this value and
            // the dictionary offsets are absolute file positions.
            offsetTableStart = counting.getByteCount();

            // Placeholder offset table, patched once the dictionary offsets are known.
            for (int ngramIndex = 0; ngramIndex < sortedNgrams.size(); ngramIndex++) {
                out.writeInt(0);
            }

            for (int ngramIndex = 0; ngramIndex < sortedNgrams.size(); ngramIndex++) {
                // toIntExact throws ArithmeticException, rather than writing a wrapped offset, if
                // the file grows past the int range.
                dictOffsets[ngramIndex] = Math.toIntExact(counting.getByteCount());

                String ngram = sortedNgrams.get(ngramIndex);
                Map<Integer, Integer> postings = index.get(ngram);

                writeString(out, ngram);
                out.writeInt(postings.size());

                // Postings are (document number, frequency) int pairs, written in the hash map's
                // iteration order.
                for (Map.Entry<Integer, Integer> posting : postings.entrySet()) {
                    out.writeInt(posting.getKey());
                    out.writeInt(posting.getValue());
                }
            }
        }

        // The file is reopened only after the streams are closed and flushed, so the zero
        // placeholders are on disk before they are overwritten in place.
        try (RandomAccessFile raf = new RandomAccessFile(indexFile, "rw")) {
            raf.seek(offsetTableStart);

            for (int offset : dictOffsets) {
                raf.writeInt(offset);
            }
        }
    }

    /**
     * Writes a 2-byte length followed by the UTF-8 bytes, so "ab" takes 4 bytes.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }
}
