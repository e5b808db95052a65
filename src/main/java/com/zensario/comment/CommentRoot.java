/*
 * Empty final class at the root of the comment package, with no members.
 */
package com.zensario.comment;

public final class CommentRoot {
}
