/*
 * Keeps a list of server ids stored as one semicolon-separated string in the RABBITZ_SERVER_ID
 * preference. The list, add and remove commands all require the home app; without it the result is
 * "home_is_not_installed". Add and remove rebuild the whole string from getServerIds, store it
 * with setString and broadcast PREFERENCE_REFRESH to the cluster.
 */
package com.zensario.system.command;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.util.AppUtils;

import org.apache.commons.lang3.StringUtils;

public final class RabbitzCommand extends Command {
	@Override
	public final String getCommandNames() {
		return "list-rabbitz,add-rabbitz,remove-rabbitz";
	}

	@Override
	public final void execute(final CommandLine commandLine) {
		if (!AppUtils.hasHomeApp()) {
			commandLine.setResult("home_is_not_installed");
			return;
		}
		final var command = commandLine.getName();
		if ("list-rabbitz".equals(command)) {
			final var result = new StringBuilder();
			// Blank ids, such as the single empty one from an unset preference, are not listed.
			for (final var id : getServerIds()) {
				if (StringUtils.isBlank(id)) continue;
				if (result.length() > 0) {
					result.append("<br/>");
				}
				result.append(id);
			}
			commandLine.setResult(result.toString());
		} else if ("add-rabbitz".equals(command)) {
			final var id = commandLine.getOption("id");
			if (StringUtils.isBlank(id)) {
				commandLine.setError(I18n.translateWithArgs("console.option_required", "-id"));
				return;
			}
			final var sb = new StringBuilder();
			// The duplicate check compares trimmed stored ids with the option as given. The
			// rebuilt string keeps every part, so stored "a;b" plus id c gives "a;b;c", while an
			// empty stored value gives ";c".
			for (final var i : getServerIds()) {
				if (id.equals(i)) {
					commandLine.setError(String.format("%s is already exists.", id));
					return;
				}
				if (sb.length() > 0) {
					sb.append(";");
				}
				sb.append(i);
			}
			sb.append(String.format(";%s", id));
			Preference.RABBITZ_SERVER_ID.setString(sb.toString());
			commandLine.setResult(String.format("%s is added.", id));
			ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
		} else if ("remove-rabbitz".equals(command)) {
			final var id = commandLine.getOption("id");
			if (StringUtils.isBlank(id)) {
				commandLine.setError(I18n.translateWithArgs("console.option_required", "-id"));
				return;
			}
			var remove = false;
			final var sb = new StringBuilder();
			// The separator is added before the match is skipped, so removing b from "a;b;c"
			// stores "a;;c". Removing a from "a;b" stores "b". The blank part left behind is
			// skipped when listing.
			for (final var i : getServerIds()) {
				if (sb.length() > 0) {
					sb.append(";");
				}
				if (id.equals(i)) {
					remove = true;
					continue;
				}
				sb.append(i);
			}
			// When no part equals the id, the preference is not rewritten.
			if (remove) {
				Preference.RABBITZ_SERVER_ID.setString(sb.toString());
				commandLine.setResult(String.format("%s is removed.", id));
				ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
			} else {
				commandLine.setError(String.format("%s is not exists.", id));
			}
		}
	}

	/**
	 * Splits the stored string on ";" and trims each part. An unset preference is treated as "",
	 * which yields one empty id, and String.split drops trailing empty parts.
	 */
	private static String[] getServerIds() {
		var ids = Preference.RABBITZ_SERVER_ID.getString();
		if (ids == null) {
			ids = "";
		}
		final var parts = ids.split(";");
		final var list = new String[parts.length];
		for (int i = 0; i < parts.length; i++) {
			list[i] = parts[i].trim();
		}
		return list;
	}
}
