/*
 * Lists the lifecycle states of a branch; merging a pull request sets MERGED.
 */
package com.zensario.branch.domain;

public enum BranchStatus {
    DRAFT,
    OPEN_PR,
    MERGED
}
