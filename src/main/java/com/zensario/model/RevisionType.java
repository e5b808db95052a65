/*
 * Revision kinds, each carrying a message label key that getLabel returns; for example, DELETE
 * gives "label.delete_revision".
 */
package com.zensario.model;

public enum RevisionType {
    DELETE("label.delete_revision"),
    UPDATE("label.update_revision"),
    INSERT("label.insert_revision"),
    MOVE("label.move_revision"),
    RESTORE("label.restore_revision");

    private final String label;

    private RevisionType(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

}
