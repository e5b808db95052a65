/*
 * Lists the kinds of to-do; supportedWorkflow is true only for change and review requests.
 */
package com.zensario.task.domain;

public enum TodoType {

    PROOFREADING,

    USER,

    REVIEW_REQUEST,

    CHANGE_REQUEST,

    ;

    public final boolean supportedWorkflow() {
        return this == CHANGE_REQUEST || this == REVIEW_REQUEST;
    }

}
