/*
 * Lists or removes the content files recorded by application preference entries named after an id.
 * Both commands look up the entries named "<id>_content" and "<id>_content_include_hide". Each
 * stored value is resolved as a file name under the database content directory, and the lines are
 * joined with <br>. get-search-index reports path, size and modification time; remove-search-index
 * deletes the file and its preference entry and logs the removal.
 */
package com.zensario.system.command;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.PreferenceInfo;
import com.zensario.base.domain.PreferenceType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class SearchIndexCommand extends Command {
    private static final Logger logger = Logger.getLogger(SearchIndexCommand.class.getName());

    @Override
    public final String getCommandNames() {
        return "get-search-index,remove-search-index";
    }

    @Override
    public final void execute(CommandLine commandLine) {
        // Any other name, in practice remove-search-index, takes the else branch.
        if ("get-search-index".equals(commandLine.getName())) {
            String id;

            if (!StringUtils.isBlank(id = commandLine.getOption("id"))) {
                StringBuilder builder = new StringBuilder();

                findContents(id).forEach(info -> {
                    // A separator is added only once text exists, so the output never starts with
                    // <br>.
                    if (builder.length() > 0)
                        builder.append("<br>");

                    File file;

                    // info.get() is the stored file name, and a file that does not exist adds no
                    // line.
                    if ((file = new File(Preference.DB_DIR.getDirectory("content"), info.get())).exists()) {
                        try {
                            builder.append(String.format(
                                "%s %s %s"
                                ,file.getCanonicalPath()
                                ,AppUtils.formatFileSize(file.length())
                                ,AppUtils.formatDateTime(file.lastModified())
                            ));
                        }
                        catch (IOException ex) {
                            // A path that cannot be made canonical drops that entry from the
                            // output, and the error is logged only at FINEST.
                            logger.log(Level.FINEST, ex.getMessage(), ex);
                        }
                    }
                });

                commandLine.setResult(builder.toString());
            }
            else
                commandLine.setError(I18n.translateWithArgs("console.option_required", "-id"));
        }
        else {
            String id;

            if (StringUtils.isBlank(id = commandLine.getOption("id")))
                commandLine.setError(I18n.translateWithArgs("console.option_required", "-id"));
            else {
                StringBuilder builder = new StringBuilder();

                findContents(id).forEach(info -> {
                    if (builder.length() > 0)
                        builder.append("<br>");

                    File file;

                    if ((file = new File(Preference.DB_DIR.getDirectory("content"), info.get())).exists()) {
                        try {
                            // The line is written before the delete call, and an IOException from
                            // getCanonicalPath skips both.
                            builder.append(String.format("%s removed", file.getCanonicalPath()));
                            FileOps.deleteFile(file);
                        }
                        catch (IOException ex) {
                            logger.log(Level.FINEST, ex.getMessage(), ex);
                        }
                    }

                    // The preference entry is deleted whether or not its file existed.
                    info.delete();
                    logger.info(String.format("search-index-file(%s)_removed_by_%3s", id, RequestContext.getUser()));
                });

                commandLine.setResult(builder.toString());
            }
        }
    }

    private static List<PreferenceInfo> findContents(String id) {
        Condition condition;

        (condition = new Condition()).addEqual("R_TYPE", PreferenceType.APPLICATION);
        // For example, id 42 matches the names 42_content and 42_content_include_hide.
        condition.addInValues("R_NAME", new String[]{ String.format("%s_content", id), String.format("%s_content_include_hide", id) });
        return ModelQueries.findAll(PreferenceInfo.class, condition);
    }
}
