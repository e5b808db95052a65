/*
 * Names the three model events: create, update and delete.
 */
package com.zensario.model;

public enum ModelEventType {
    CREATE,
    UPDATE,
    DELETE
}
