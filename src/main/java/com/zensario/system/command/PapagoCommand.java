/*
 * Shows or stores the Papago clientId and clientSecret, kept as a JSON object in the PAPAGO_OPTION
 * preference. papago-clear sets that preference to null. After any change is stored, a
 * PREFERENCE_REFRESH event is broadcast to the cluster. With no options and nothing stored it
 * reports "papago is not configured"; otherwise it prints both values in a dl list.
 */
package com.zensario.system.command;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;

import org.apache.commons.lang3.StringUtils;

public final class PapagoCommand extends Command {
	@Override
	public final String getCommandNames() {
		return "papago,papago-clear";
	}

	@Override
	public final void execute(final CommandLine commandLine) {
		if ("papago-clear".equals(commandLine.getName())) {
			Preference.PAPAGO_OPTION.setJsonObject(null);
			ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
			commandLine.setResult("papago is cleared");
			return;
		}

		final String clientId = commandLine.getOption("clientId");
		final String clientSecret = commandLine.getOption("clientSecret");
		var papagoObject = Preference.PAPAGO_OPTION.getJsonObject();
		if (StringUtils.isAllBlank(clientId, clientSecret) && (papagoObject == null || papagoObject.isEmpty())) {
			// 조회만 한 경우.
			commandLine.setResult("papago is not configured");
			return;
		}
		// A new object is needed when options were passed but nothing is stored yet.
		if (papagoObject == null) {
			papagoObject = new JsonObject();
		}
		// Values are saved only when both -clientId and -clientSecret are non-blank. With only one
		// given, nothing is saved and the current values are displayed.
		if (StringUtils.isNoneBlank(clientId, clientSecret)) {
			if (StringUtils.isNotBlank(clientId)) {
				papagoObject.putString("clientId", clientId);
			}
			if (StringUtils.isNotBlank(clientSecret)) {
				papagoObject.putString("clientSecret", clientSecret);
			}
			Preference.PAPAGO_OPTION.setJsonObject(papagoObject);
			ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
		}
		final var xml = new XmlWriter();
		xml.openTag("dl");
		// Closing tags are written by passing "/dt", "/dd" and "/dl" to openTag.
		xml.openTag("dt").appendText("clientId:").openTag("/dt");
		xml.openTag("dd").appendText(papagoObject.getString("clientId")).openTag("/dd");
		xml.openTag("dt").appendText("clientSecret:").openTag("/dt");
		xml.openTag("dd").appendText(papagoObject.getString("clientSecret")).openTag("/dd");
		xml.openTag("/dl");
		commandLine.setResult(xml.toString());
	}
}
