package com.zensario.epub.css;

/**
 * Marks the step of EpubMaker that writes the content of the OPS folder; EpubMaker does the
 * writing itself, so this class holds no state and does no work of its own.
 */
public final class EpubFolderWriter {
}
