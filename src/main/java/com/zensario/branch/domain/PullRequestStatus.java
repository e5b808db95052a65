/*
 * Lists the pull request states; an unset status reads as OPEN, and only OPEN requests can be
 * merged.
 */
package com.zensario.branch.domain;

public enum PullRequestStatus {

    OPEN,

    MERGED,

    CLOSED,
}
