package com.zensario.pdf.syntax.structure;

/**
 * Empty object held by the PDF document.
 */
final class Placeholder {}
