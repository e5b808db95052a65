/*
 * Base for console commands: the comma-separated names a command answers to, and how it runs
 * against a parsed line.
 */
package com.zensario.system.command;

public abstract class Command {
    public abstract String getCommandNames();
    public abstract void execute(CommandLine commandLine);
}
