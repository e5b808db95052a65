/*
 * Manages a translation-service option stored as a JSON object preference that holds an API key.
 * The clear command sets the preference to null. Otherwise a given -key is stored and a refresh is
 * broadcast, and the stored key is shown as an HTML definition list. With no key given and nothing
 * stored, the command reports that the service is not configured.
 */
package com.zensario.system.command;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;

import org.apache.commons.lang3.StringUtils;

public final class GoogleTranslateCommand extends Command {
	@Override public final String getCommandNames() { return "google-translate,google-translate-clear"; }
	@Override public final void execute(final CommandLine cmdLine) 
	{
		if ("google-translate-clear".equals(cmdLine.getName())) {
			Preference.GOOGLE_TRANSLATE_OPTION.setJsonObject(null);
			ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
			cmdLine.setResult("google translate is cleared");
			return;
		}
		
		final String key = cmdLine.getOption("key");
		JsonObject options = Preference.GOOGLE_TRANSLATE_OPTION.getJsonObject();
		
		// A blank key together with an absent or empty options object leaves nothing to store or
		// show, so the command stops before rendering.
		if (StringUtils.isBlank(key) && (options == null || options.isEmpty())) {
			cmdLine.setResult("google translate is not configured");
			return;
		}
		
		// A null preference with a new key starts from an empty object, so the key becomes its
		// only entry.
		if (options == null) { options = new JsonObject(); }
		
		if (StringUtils.isNotBlank(key)) {
			options.putString("key", key);
			Preference.GOOGLE_TRANSLATE_OPTION.setJsonObject(options);
			ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
		}
		
		final XmlWriter x = new XmlWriter();
		x.openTag("dl");
		x.openTag("dt").appendText("key:").openTag("/dt");
		x.openTag("dd").appendText(options.getString("key")).openTag("/dd");
		x.openTag("/dl");
		cmdLine.setResult(x.toString());
	}
}
