package com.zensario.book.editor.table;

/**
 * The caption of a {@link com.zensario.book.editor.table.TableGrid}
 */
final class Caption {

    /**
     * Set once by the constructor and never changed.
     */
    private final String text;

    /**
     * Constructor
     *
     * @param text the text of the caption.
     */
    public Caption(String text) {
        // Holds the caption markup as TableGrid encoded it, tag included.
        this.text = text;
    }

    /**
     * @return the caption text.
     */
    final String getText() {
        return text;
    }
}
