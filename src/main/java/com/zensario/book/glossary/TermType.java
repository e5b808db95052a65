package com.zensario.book.glossary;

/**
 * Kind of a glossary row or term: glossaries and abbreviation lists share one table and are told
 * apart by this type (a null type counts as a glossary).
 */
public enum TermType {
    /**
     * Abbreviation queries filter on ABBREVIATION, so a row of any other type is not an
     * abbreviation list.
     */
    GLOSSARY,
    ABBREVIATION
}
