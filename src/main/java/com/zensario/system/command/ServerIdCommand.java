/*
 * Answers server-id with the application key from AppRegistry and uuid with a newly generated
 * random hex string; no options are read.
 */
package com.zensario.system.command;

import com.zensario.base.domain.AppRegistry;
import com.zensario.util.AppUtils;

public final class ServerIdCommand extends Command {
    @Override
    public final String getCommandNames() {
        return "server-id,uuid";
    }

    @Override
    public final void execute(CommandLine commandLine) {
        String name = commandLine.getName();

        if ("server-id".equals(name))
            commandLine.setResult(AppRegistry.getAppKey());
        else if ("uuid".equals(name))
            commandLine.setResult(AppUtils.generateRandomHex());
    }
}
