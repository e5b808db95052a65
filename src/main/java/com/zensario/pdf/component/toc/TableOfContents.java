/*
 * Subclasses supply entries through populate. The first addEntry creates the post processor
 * lazily. placeIn lays out the entries and registers the processor with the layout, and does
 * neither when populate added no entries.
 */
package com.zensario.pdf.component.toc;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.syntax.interactive.OutlineType;

/*
  Table of contents: entries are laid out first, leaders, links and page
  numbers are written afterwards by the registered PostProcessor.
*/
public abstract class TableOfContents extends ContentComponent {
    private PostProcessor postProcessor;
    private final boolean compact;

    public TableOfContents(boolean compact) {
        this.compact = compact;
    }

    @Override
    protected final void init() {
        setStyle(lookupStyle("toc"));
    }

    @Override
    public final void placeIn(float shift) {
        applyStyleSpacing();
        populate();
        if (postProcessor != null) {
            postProcessor.layoutEntries();
            layout.addPostProcessor(postProcessor);
        }
    }

    protected abstract void populate();

    protected final void addEntry(String key, String item, OutlineType category) {
        if (postProcessor == null) {
            postProcessor = new PostProcessor(layout.getDocument(), compact);
        }
        // Each entry inherits this table's compact flag, which changes its indentation.
        postProcessor.addEntry(key, new TocEntry(key, item, category, compact));
    }
}
