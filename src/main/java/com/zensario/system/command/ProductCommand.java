package com.zensario.system.command;

import com.zensario.AppVersion;
import com.zensario.base.ApplicationModule;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.license.License;

/**
 * "product": the product version and, one line each, the running modules with the type, version
 * and user limit of their licence.
 */
public final class ProductCommand extends Command {
    @Override
    public final String getCommandNames() {
        return "product";
    }

    @Override
    public final void execute(CommandLine commandLine) {
        StringBuilder result = new StringBuilder(AppVersion.getProductName());
        for (ApplicationModule module : AppRegistry.getAllApps()) {
            // Each module starts after a <br/> in the result text, so the text is read as HTML.
            result.append("<br/>").append(module.getName());
            License license = module.getLicense();
            // A module without a licence shows its name alone.
            if (license != null) {
                result.append(String.format(" (%s %s, users: %d)", license.getLicenseType(), license.getVersion(), license.getUserLimit()));
            }
        }
        commandLine.setResult(result.toString());
    }
}
