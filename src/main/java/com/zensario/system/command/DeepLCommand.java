/*
 * Stores, clears or shows the DeepL settings kept as a JSON preference, and tells the cluster to
 * reload preferences after each write. deepL-clear drops the whole object. deepL merges -apiKey
 * and -pro into the stored object and echoes both values as an HTML definition list.
 */
package com.zensario.system.command;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;

import org.apache.commons.lang3.StringUtils;

public final class DeepLCommand extends Command {
    @Override
    public final String getCommandNames() {
        return "deepL,deepL-clear";
    }

    @Override
    public final void execute(CommandLine commandLine) {
        if ("deepL-clear".equals(commandLine.getName())) {
            Preference.DEEP_L_OPTION.setJsonObject(null);
            ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
            commandLine.setResult("deepL is cleared");
        }
        else {
            String apiKey = commandLine.getOption("apiKey");
            JsonObject json = Preference.DEEP_L_OPTION.getJsonObject();

            // With no stored object and no new key there is nothing to save or show; with either
            // one, the command writes and then echoes.
            if (StringUtils.isBlank(apiKey) && ((json == null) || json.isEmpty()))
                commandLine.setResult("deepL is not configured");
            else {
                if (json == null)
                    json = new JsonObject();

                // A missing -apiKey keeps the stored key, so deepL with no options only rewrites
                // and shows the current settings.
                if (StringUtils.isNotBlank(apiKey))
                    json.putString("apiKey", apiKey);

                String pro;

                // Only the exact text "true" turns pro on, and any other non-blank value such as
                // "yes" stores false; a blank option keeps the old flag.
                if (StringUtils.isNotBlank(pro = commandLine.getOption("pro")))
                    json.putBoolean("pro", "true".equals(pro));

                Preference.DEEP_L_OPTION.setJsonObject(json);
                ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);

                XmlWriter writer;

                (writer = new XmlWriter()).openTag("dl");
                writer.openTag("dt").appendText("apiKey:").openTag("/dt");
                writer.openTag("dd").appendText(json.getString("apiKey")).openTag("/dd");
                writer.openTag("dt").appendText("pro:").openTag("/dt");
                // Read after the merge, so the list shows the state that was saved.
                writer.openTag("dd").appendObject(Boolean.valueOf(json.isTrue("pro"))).openTag("/dd");
                writer.openTag("/dl");

                commandLine.setResult(writer.toString());
            }
        }
    }
}
