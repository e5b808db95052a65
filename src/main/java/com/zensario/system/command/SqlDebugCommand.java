/*
 * Switches the connection pool's monitor on or off, and always replies with the monitor's
 * resulting state as "true" or "false".
 */
package com.zensario.system.command;

import com.zensario.base.tool.sql.ConnectionPool;

public final class SqlDebugCommand extends Command {
    @Override
    public final String getCommandNames() {
        return "enable-sql-debug,disable-sql-debug";
    }

    @Override
    public final void execute(CommandLine commandLine) {
        String name = commandLine.getName();

        if ("enable-sql-debug".equals(name))
            ConnectionPool.enableMonitor();
        else if ("disable-sql-debug".equals(name))
            ConnectionPool.disableMonitor();

        // Read back after the change, so the reply confirms the state actually reached.
        commandLine.setResult(Boolean.valueOf(ConnectionPool.isMonitorActive()).toString());
    }
}
