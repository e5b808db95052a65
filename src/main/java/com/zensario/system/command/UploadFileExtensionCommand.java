/*
 * Lists, adds or removes entries in the JSON array preference of upload file extensions. The
 * -extension text is compared exactly, and case-sensitively, with each entry's toString(). Each
 * successful change stores the whole array and broadcasts a preference refresh to the cluster. A
 * rejected change sets an error and leaves the preference untouched.
 */
package com.zensario.system.command;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonValue;
import com.zensario.system.ClusterBroadcaster;

import org.apache.commons.lang3.StringUtils;

public final class UploadFileExtensionCommand extends Command {
    @Override
    public final String getCommandNames() {
        return "list-upload-file-extension,add-upload-file-extension,remove-upload-file-extension";
    }

    @Override
    public final void execute(CommandLine commandLine) {
        String name = commandLine.getName();

        if ("list-upload-file-extension".equals(name)) {
            StringBuilder builder = new StringBuilder();

            // Entries are joined with <br/>, so an empty array gives an empty result.
            for (JsonValue value : Preference.UPLOAD_FILE_EXTENSIONS.getJsonArray().getItems()) {
                if (builder.length() > 0)
                    builder.append("<br/>");

                builder.append(value);
            }

            commandLine.setResult(builder.toString());
        }
        else if ("add-upload-file-extension".equals(name)) {
            String extension;

            if (!StringUtils.isBlank(extension = commandLine.getOption("extension"))) {
                JsonArray array = Preference.UPLOAD_FILE_EXTENSIONS.getJsonArray();

                // A duplicate stops the command before anything is written.
                for (JsonValue value : array.getItems()) {
                    if (extension.equals(value.toString())) {
                        commandLine.setError(String.format("%s is already exists.", extension));
                        return;
                    }
                }

                // The array read from the preference is appended to and then written back whole.
                array.addString(extension);
                Preference.UPLOAD_FILE_EXTENSIONS.setJsonArray(array);
                commandLine.setResult(String.format("%s is added.", extension));
                ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
            }
            else
                commandLine.setError(I18n.translateWithArgs("console.option_required", "-extension"));
        }
        else if ("remove-upload-file-extension".equals(name)) {
            String extension;

            if (StringUtils.isBlank(extension = commandLine.getOption("extension")))
                commandLine.setError(I18n.translateWithArgs("console.option_required", "-extension"));
            else {
                boolean changed = false;
                JsonArray array = Preference.UPLOAD_FILE_EXTENSIONS.getJsonArray();
                JsonArray newArray = new JsonArray();

                // Rebuilds the array without any matching entry, so every duplicate goes in one
                // call; changed records whether anything matched.
                for (JsonValue value : array.getItems()) {
                    if (extension.equals(value.toString()))
                        changed = true;
                    else
                        newArray.addValue(value);
                }

                if (changed) {
                    Preference.UPLOAD_FILE_EXTENSIONS.setJsonArray(newArray);
                    commandLine.setResult(String.format("%s is removed.", extension));
                    ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
                }
                else
                    commandLine.setError(String.format("%s is not exists.", extension));
            }
        }
    }
}
