/*
 * Comment states: SPAM suppresses events, and REMOVED marks a contentless placeholder.
 */
package com.zensario.comment.domain;

public enum CommentState {

    NORMAL,
    SPAM,
    REMOVED,
}
