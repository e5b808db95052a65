/*
 * Two cascade choices for a relation: NONE or REMOVE.
 */
package com.zensario.model;

public enum CascadeType {
    NONE,
    REMOVE
}
