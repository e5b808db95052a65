/*
 * Reports the server's current time as epoch milliseconds under "time".
 */
package com.zensario.api.domain;

/**
 * Backup time api
 */
public class BackupGetTimeCall extends ApiRequestHandler {
    @Override
    public void execute() {
        putNumber("time", System.currentTimeMillis());
    }

}
