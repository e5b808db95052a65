/*
 * Distinguishes the kinds of backup record: tables, upload months and directories.
 */
package com.zensario.backup;

/**
 * Backup type
 */
public enum BackupType {

    TABLE,
    UPLOAD,
    DIRECTORY,

}
