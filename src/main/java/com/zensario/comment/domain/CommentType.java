/*
 * Kinds of content a comment targets; they select redirect paths and title lookups.
 */
package com.zensario.comment.domain;

public enum CommentType {

    BOOK,
    BLOG,
    VIDEO,
    VISUAL,
    ELEMENT,
    REVIEW_REQUEST,
    CUSTOMER,

    TODO,
    MANDALART,
    ANSWER,
    PULL_REQUEST
}
