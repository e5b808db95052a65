/*
 * Manages a user menu kept as one JSON object in the USER_MENU preference, keyed by id, with a
 * name and url in each entry. Every command reads the whole object, changes it in memory and
 * writes it back with setJsonObject. list-menu returns the entries sorted by key. The other
 * commands first require -id: add rejects an id that already exists, update needs an existing id
 * and at least one of -name or -url, and remove fails on an unknown id.
 */
package com.zensario.system.command;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

public final class MenuCommand extends Command {
	@Override
	public final String getCommandNames() {
		return "add-menu,update-menu,remove-menu,list-menu";
	}

	@Override
	public final void execute(final CommandLine commandLine) {
		final var command = commandLine.getName();
		final var menuObject = Preference.USER_MENU.getJsonObject();
		if ("list-menu".equals(command)) {
			final var result = new StringBuilder();
			// Blank keys are skipped, and the separator goes only before the second and later
			// entries, so keys a and b give "a: N1, U1<br/>b: N2, U2".
			for (final var key : menuObject.sortedKeys()) {
				if (StringUtils.isBlank(key)) continue;
				if (result.length() > 0) {
					result.append("<br/>");
				}
				final var userMenu = menuObject.getObject(key);
				result.append(String.format("%s: %s, %s", key, userMenu.getString("name"), userMenu.getString("url")));
			}
			commandLine.setResult(result.toString());
			return;
		}
		// The -id check is shared by add, update and remove, so it runs before the branch on the
		// command name.
		final var id = commandLine.getOption("id");
		if (StringUtils.isBlank(id)) {
			commandLine.setError(I18n.translateWithArgs("console.option_required", "-id"));
			return;
		}
		if ("add-menu".equals(command)) {
			final var name = commandLine.getOption("name");
			if (StringUtils.isBlank(name)) {
				commandLine.setError(I18n.translateWithArgs("console.option_required", "-name"));
				return;
			}
			final var url = commandLine.getOption("url");
			if (StringUtils.isBlank(url)) {
				commandLine.setError(I18n.translateWithArgs("console.option_required", "-url"));
				return;
			}

			if (menuObject.hasKey(id)) {
				commandLine.setError(I18n.translate("label.already_added"));
				return;
			}
			// The entry is built inside menuObject, and nothing is stored until setJsonObject
			// writes the whole object back.
			menuObject.putObject(id, menu -> {
				menu.putString("name", name);
				menu.putString("url", url);
			});
			Preference.USER_MENU.setJsonObject(menuObject);
			commandLine.setResult("menu added");
		} else if ("update-menu".equals(command)) {
			final var menuName = commandLine.getOption("name");
			final var menuUrl = commandLine.getOption("url");
			// Either option alone is enough, and a blank option leaves that field as it was.
			if (StringUtils.isBlank(menuName) && StringUtils.isBlank(menuUrl)) {
				commandLine.setError(I18n.translateWithArgs("console.option_required", "-name or -url"));
				return;
			}
			if (!menuObject.hasKey(id)) {
				commandLine.setError(String.format("menu not found. id=%s", id));
				return;
			}
			final var userMenu = menuObject.getObject(id);
			if (StringUtils.isNotBlank(menuName)) {
				userMenu.putString("name", menuName);
			}
			if (StringUtils.isNotBlank(menuUrl)) {
				userMenu.putString("url", menuUrl);
			}

			Preference.USER_MENU.setJsonObject(menuObject);
			commandLine.setResult("menu updated");
		} else if ("remove-menu".equals(command)) {
			// An unknown id is reported as an error, and the stored preference is not written.
			if (menuObject.hasKey(id)) {
				menuObject.remove(id);
				Preference.USER_MENU.setJsonObject(menuObject);
				commandLine.setResult("menu removed");
			} else {
				commandLine.setError(String.format("menu not found. id=%s", id));
			}
		}
	}
}
