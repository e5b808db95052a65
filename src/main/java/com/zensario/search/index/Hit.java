/*
 * Counts one term's occurrences within a document, starting at zero and adding one per increment.
 */
package com.zensario.search.index;

public final class Hit {

    private final String term;
    private int count;

    public Hit(String term) {
        this.term = term;
    }

    public String getTerm() {
        return term;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }

}
