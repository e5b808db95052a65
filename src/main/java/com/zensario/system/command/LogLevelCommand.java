/*
 * Shows or changes the stored log level. Changing uppercases the -level option, logs the old and
 * new values with the acting user, stores the value, applies it to logging through
 * Preference.changeLevel, and reports the stored value before broadcasting a refresh to other
 * nodes.
 */
package com.zensario.system.command;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.system.ClusterBroadcaster;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class LogLevelCommand extends Command {
	
	private static final Logger logger = Logger.getLogger(LogLevelCommand.class.getName());
	
	@SuppressWarnings("null")
	@Override
	public final String getCommandNames() {
		return "get-log-level,change-log-level";
	}

	@SuppressWarnings("null")
	@Override
	public final void execute(final CommandLine cmdLine) {
		
		final String cmdName = cmdLine.getName();
		
		if ("get-log-level".equals(cmdName)) {
			cmdLine.setResult(Preference.LOG_LEVEL.getString());
		}
		else if ("change-log-level".equals(cmdName)) {
			final String level;
			
			if (StringUtils.isBlank((level = cmdLine.getOption("level")))) {
				cmdLine.setError(I18n.translateWithArgs("console.option_required", "-level")); return;
			}
			
			// Uppercasing stores the same value for any input case, e.g. -level fine is stored as
			// FINE.
			final String actualLevel = level.toUpperCase();

			logger.info(String.format("log_level_changed_from_%1s_to_%2s_by_%3s",
					Preference.LOG_LEVEL.getString(), actualLevel, RequestContext.getUser()));
			
			Preference.LOG_LEVEL.setString(actualLevel);
			// The preference is written before the level is applied locally, and the result text
			// reads the preference back, so it shows what was stored.
			Preference.changeLevel(actualLevel);
			
			cmdLine.setResult(String.format("%s(%s)", I18n.translate("label.log_level_changed"), Preference.LOG_LEVEL.getString()));
			
			ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
		}
	}
}
