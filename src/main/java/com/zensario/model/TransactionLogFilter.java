/*
 * Accepts file names starting with "transaction_", the prefix TransactionLogger gives its log
 * files.
 */
package com.zensario.model;

import java.io.File;
import java.io.FilenameFilter;

public final class TransactionLogFilter implements FilenameFilter {

    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith("transaction_");
    }
}
