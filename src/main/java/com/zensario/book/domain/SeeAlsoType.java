/*
 * Kinds of related-document entry, which decide how SeeAlso.toJson resolves and links the entry.
 */
package com.zensario.book.domain;

/**
 * 関連ドキュメントの種別。
 *
 */
public enum SeeAlsoType {

    BOOK,

    WEB,

    TASK,

    GROUP,

}
