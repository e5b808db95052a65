/*
 * Replies with the application's full version, or with the JVM's java.version property when -java
 * is present with or without a value; it answers to both version and v.
 */
package com.zensario.system.command;

import com.zensario.AppVersion;

public final class VersionCommand extends Command {
    @Override
    public final String getCommandNames() {
        return "version,v";
    }

    @Override
    public final void execute(CommandLine commandLine) {
        if (commandLine.hasOption("java"))
            commandLine.setResult(System.getProperty("java.version"));
        else
            commandLine.setResult(AppVersion.getFullVersion());
    }
}
