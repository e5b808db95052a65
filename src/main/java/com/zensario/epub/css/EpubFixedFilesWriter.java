package com.zensario.epub.css;

/**
 * Marks the step of EpubMaker that writes the fixed files (mimetype, META-INF/container.xml);
 * EpubMaker does the writing itself, so this class holds no state and does no work of its own.
 */
public final class EpubFixedFilesWriter {
}
