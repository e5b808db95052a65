/*
 * Lists four inner revision kinds: created, updated, status changed and requested.
 */
package com.zensario.model;

public enum InnerRevisionType {
    CREATED,
    UPDATED,
    STATUS_CHANGED,
    REQUESTED;

}
