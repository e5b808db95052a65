/*
 * Joins a Condition's top-level clauses, written into the SQL by name.
 */
package com.zensario.model;

public enum ConditionClauseType {
    AND,
    OR
}
