/*
 * Reads, clears or replaces the class name stored in a DRM implementation preference. Replacing
 * first checks that the class can be loaded through Class.forName, so a name not on the class path
 * is rejected with an error and the stored value stays as it was. Clearing and replacing are
 * logged with the acting user and broadcast as a preference refresh.
 */
package com.zensario.system.command;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.system.ClusterBroadcaster;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class DrmCommand extends Command {
	private static final Logger logger = Logger.getLogger(DrmCommand.class.getName());
	@SuppressWarnings("null") @Override public final String getCommandNames() { return "get-drm,set-drm,clear-drm"; }
	@SuppressWarnings("null") @Override public final void execute(final CommandLine cmdLine) {
		final String name = cmdLine.getName();
		String className;
		// Any command name other than get-drm or clear-drm falls through to the replace path
		// below.
		if ("get-drm".equals(name)) { cmdLine.setResult(Preference.DRM_IMPL.getString()); return; }
		if ("clear-drm".equals(name)) {
			Preference.DRM_IMPL.setString("");
			ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
			logger.info(String.format("drm_class_clear_by_%3s", RequestContext.getUser()));
			return;
		}
		if (StringUtils.isBlank((className = cmdLine.getOption("class")))) {
			cmdLine.setError(I18n.translateWithArgs("console.option_required", "-class")); return;
		}
		
		// Class.forName also initializes the class, so its static initializers run during this
		// check.
		try { Class.forName(className); }
		catch (ClassNotFoundException e) {
			cmdLine.setError(I18n.translate("message.is_not_exist_in_class_path")); return;
		}
		
		logger.info(String.format("drm_class_changed_from_%1s_to_%2s_by_%3s",
				Preference.DRM_IMPL.getString(), className, RequestContext.getUser()));
		
		Preference.DRM_IMPL.setString(className);
		ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
	}
}
