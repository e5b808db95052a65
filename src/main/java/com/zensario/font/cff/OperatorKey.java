/*
 * Identifies a DICT operator by its first byte and, for escaped operators, a second byte. The
 * one-argument constructor leaves the sub-op at 0, and matches compares both values.
 */
package com.zensario.font.cff;

public final class OperatorKey {

    private final int op;
    private int subOp;

    public OperatorKey(int op) {
        this.op = op;
    }

    public OperatorKey(int op, int subOp) {
        this.op = op;
        this.subOp = subOp;
    }

    public final int getOp() {
        return op;
    }

    public final int getSubOp() {
        return subOp;
    }

    public final boolean matches(int op, int subOp) {
        if (op == this.op && subOp == this.subOp) {
            return true;
        }
        return false;
    }
}
