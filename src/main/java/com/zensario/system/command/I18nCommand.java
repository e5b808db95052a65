/*
 * Reads or sets the default language preference and switches support for two extra languages on or
 * off. Enabling or disabling maps the -lang code to its boolean preference, reloads the
 * translation resources locally, then broadcasts both a preference refresh and a translation
 * refresh so other nodes follow.
 */
package com.zensario.system.command;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.system.ClusterBroadcaster;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class I18nCommand extends Command {
	
	private static final Logger logger = Logger.getLogger(I18nCommand.class.getName());
	
	@Override
	public final String getCommandNames() {
		return "enable-i18n,disable-i18n,get-default-i18n,set-default-i18n";
	}

	@Override
	public final void execute(final CommandLine cmdLine) {
		
		final String cmdName = cmdLine.getName();
		
		if ("get-default-i18n".equals(cmdName)) {
			cmdLine.setResult(Preference.DEFAULT_I18N.getString());
			return;
		}
		if ("set-default-i18n".equals(cmdName)) {
			// The -lang option is stored as given, and the command sets no result text.
			Preference.DEFAULT_I18N.setString(cmdLine.getOption("lang"));
			ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
			return;
		}
		
		String lang;
		
		if (StringUtils.isBlank(lang = cmdLine.getOption("lang"))) {
			
			cmdLine.setError(I18n.translateWithArgs("console.option_required", "-lang"));
			
			return;
		}
		
		final Preference prefI18n;
		
		// Only "zh" and "ja" are recognised; any other code ends the command with no result and no
		// error, e.g. -lang ko changes nothing.
		switch (lang) {
		
		case "zh":
			prefI18n = Preference.SUPPORT_CHINESE;
			break;
		
		case "ja":
			prefI18n = Preference.SUPPORT_JAPANESE;
			break;
		
		default:
			prefI18n = null;
		}
		
		if (prefI18n == null) { return; }
		
		if ("enable-i18n".equals(cmdName)) {
			prefI18n.setBoolean(true);
			logger.info(String.format("i18n-%s_enabled_by_%s", lang, RequestContext.getUser()));
		}
		else {
			prefI18n.setBoolean(false);
			logger.info(String.format("i18n-%s_disabled_by_%s", lang, RequestContext.getUser()));
		}
		
		// Resources are reloaded after the flag is written so that the reload sees the new
		// setting.
		I18n.loadResources();
		
		ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
		ClusterBroadcaster.INSTANCE.broadcast(EventType.I18N_REFRESH);
	}
}
