/*
 * Cannot be instantiated; its only constructor is private.
 */
package com.zensario.branch;

public final class BranchUtils {

    private BranchUtils() {
    }
}
