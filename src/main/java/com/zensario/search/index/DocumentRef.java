/*
 * Immutable wrapper for the document id stored in trie nodes.
 */
package com.zensario.search.index;

public final class DocumentRef {

    private final String documentId;

    public DocumentRef(String id) {
        this.documentId = id;
    }

    public String getDocumentId() {
        return documentId;
    }

}
