/*
 * Reads or sets the web font stored per language in a JSON preference keyed by the -lang value.
 * set-web-font writes or removes that language's entry, broadcasts a preference refresh and logs
 * the change with the user. Both commands then reply with the stored value for that language.
 */
package com.zensario.system.command;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class WebFontCommand extends Command {
    private static final Logger logger = Logger.getLogger(WebFontCommand.class.getName());

    @Override
    public final String getCommandNames() {
        return "get-web-font,set-web-font";
    }

    @Override
    public final void execute(CommandLine commandLine) {
        String lang;

        // -lang is required even for get-web-font, because the reply is that language's entry.
        if (StringUtils.isBlank(lang = commandLine.getOption("lang")))
            commandLine.setError(I18n.translateWithArgs("console.option_required", "-lang"));
        else {
            if ("set-web-font".equals(commandLine.getName())) {
                JsonObject json = Preference.WEB_FONT.getJsonObject();
                String value;

                // a blank value removes the font for the language
                if (StringUtils.isBlank(value = commandLine.getOption("value")))
                    json.remove(lang);
                else
                    json.putString(lang, value);

                Preference.WEB_FONT.setJsonObject(json);
                ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
                logger.info(String.format("web_font_changed_to_%1s(%2s)_by_%3s", lang, value, RequestContext.getUser()));
            }

            // Read back from the preference after any write, so the reply shows what was saved.
            commandLine.setResult(Preference.WEB_FONT.getJsonObject().getString(lang));
        }
    }
}
