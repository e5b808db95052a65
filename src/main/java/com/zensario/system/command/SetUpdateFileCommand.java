/*
 * Copies the file named by -f into the update directory under its own file name and hands the copy
 * to UpdateApplier. A missing option or file gives an error, and any exception from copying or
 * applying is reported as the exception text.
 */
package com.zensario.system.command;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.update.UpdateApplier;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class SetUpdateFileCommand extends Command {
    @Override
    public final String getCommandNames() {
        return "set-update-file";
    }

    @Override
    public final void execute(CommandLine commandLine) {
        String path;

        if (StringUtils.isBlank(path = commandLine.getOption("f")))
            commandLine.setError(I18n.translateWithArgs("console.option_required", "-f"));
        else {
            File file;

            if ((file = new File(path)).exists()) {
                try {
                    File target = new File(Preference.UPDATE_DIR.getDirectory(), file.getName());

                    // FileUtils.copyFile replaces a file of the same name already in the update
                    // directory, and it is the copy, not the source path, that gets applied.
                    FileUtils.copyFile(file, target);
                    new UpdateApplier().apply(target);
                    commandLine.setResult(I18n.translate("console.update_file_configured"));
                }
                catch(Exception ex) {
                    commandLine.setError(ex.toString());
                }
            }
            else
                commandLine.setError(I18n.translateWithArgs("console.file_is_not_exists", path));
        }
    }
}
