package com.zensario.api.domain;

/**
 * Book action type
 */
public enum BookActionType {
    /**
     * Viewing without modification.
     */
    VIEW,
    EDIT
}
