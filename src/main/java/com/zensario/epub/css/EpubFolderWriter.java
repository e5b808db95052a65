package com.zensario.epub.css;

/**
 * Marks the step of EpubMaker that writes the OPS folder content; EpubMaker writes them itself, so this class
 * holds no state and does no work of its own.
 */
public final class EpubFolderWriter {
}
