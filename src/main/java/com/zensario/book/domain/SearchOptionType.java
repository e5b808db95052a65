package com.zensario.book.domain;

/**
 * 検索種別。
 *
 */
enum SearchOptionType {

    /** 全て */
    ALL,

    /** 見出し */
    HEADING,

    /** コード */
    CODE,

    /** 表 */
    TABLE,

    /** 画像 */
    IMAGE,

    /** 本文 */
    TEXT,
}
