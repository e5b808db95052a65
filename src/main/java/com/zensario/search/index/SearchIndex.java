/*
 * Wraps a suffix trie: documents are HTML-stripped and tokenized, and the suffixes of each
 * distinct term are inserted, so a prefix lookup on the trie finds the query anywhere inside a
 * term.
 */
package com.zensario.search.index;

import com.zensario.json.JsonObject;
import com.zensario.search.HtmlStripper;
import com.zensario.search.Tokenizer;

import java.util.HashMap;
import java.util.Set;

public final class SearchIndex {

    private final HtmlStripper normalizer;
    private final TrieNode trie;

    public SearchIndex() {
        this.normalizer = new HtmlStripper();
        this.trie = new TrieNode();
    }

    /**
     * The query is lower-cased and matched as a prefix of stored suffixes; for example "as"
     * reaches the suffix "ask" of "task".
     */
    public Set<String> search(String value) {
        return trie.prefixSearch(value.toLowerCase());
    }

    public void indexDocument(DocumentRef ref, String value) {
        var text = normalizer.strip(value);
        var map = new HashMap<String, Hit>();
        for (var token : new Tokenizer().tokenize(text)) {
            // Duplicate tokens collapse into one Hit, so each distinct term is inserted once per
            // document.
            map.computeIfAbsent(token.getValue(), Hit::new).increment();
        }
        // every suffix longer than one character is inserted so that infix queries match
        map.values().forEach(hit -> {
            var term = hit.getTerm();
            int l = hit.getCount();
            // For "task" this inserts "task", "ask" and "sk"; the one-letter suffix "k" is
            // skipped.
            for (int i = 0; i < term.length(); i++) {
                if (term.substring(i).length() > 1) {
                    trie.insert(ref, term.substring(i), l);
                }
            }
        });
    }

    /**
     * Takes a document id and removes it from every trie node.
     */
    public void removeDocument(String value) {
        trie.remove(value);
    }

    public JsonObject toJson() {
        return trie.toJson();
    }

}
