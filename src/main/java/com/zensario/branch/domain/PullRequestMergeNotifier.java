/*
 * Sends merge notifications with the same recipients and rules as creation notifications, under
 * the merge event type.
 */
package com.zensario.branch.domain;

import com.zensario.base.tool.event.EventType;

public final class PullRequestMergeNotifier extends PullRequestCreateNotifier {
    public PullRequestMergeNotifier() {
        super(EventType.BOOK_PULL_REQUEST_MERGE);
    }
}
