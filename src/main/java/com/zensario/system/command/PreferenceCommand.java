/*
 * Reads, sets or removes the Preference enum constant named by -name. Setting first validates the
 * value: a number for INT preferences and for the access monitor duration, and a supported color
 * for the two UI color preferences. It then logs the old and new value with the current user,
 * persists the value and applies side effects for monitoring and chapter PDF download. Removing
 * works only for removable preferences and deletes the stored PreferenceInfo row. Every successful
 * change ends with a PREFERENCE_REFRESH broadcast to the cluster.
 */
package com.zensario.system.command;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.PreferenceInfo;
import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.monitor.Monitoring;
import com.zensario.color.ColorType;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class PreferenceCommand extends Command {
	private static final Logger logger = Logger.getLogger(PreferenceCommand.class.getName());

	@Override
	public final String getCommandNames() {
		return "get-preference,set-preference,remove-preference";
	}

	@Override
	public final void execute(final CommandLine commandLine) {
		final var n = commandLine.getOption("name");
		if (StringUtils.isBlank(n)) {
			commandLine.setError(I18n.translateWithArgs("console.option_required", "-name"));
			return;
		}
		// The name is upper-cased, so "ui_color" finds UI_COLOR.
		final var name = n.toUpperCase();
		final var preference = findPreference(name);
		// An unknown name returns with neither a result nor an error set, and the cause is only
		// logged by findPreference.
		if (preference == null) {
			return;
		}
		if ("get-preference".equals(commandLine.getName())) {
			commandLine.setResult(preference.getValue());
			return;
		}
		if ("remove-preference".equals(commandLine.getName())) {
			if (preference.removable()) {
				final var oldValue = preference.getValue();
				logger.info(String.format("preference(%1s)_removed_from_%2s_by_%3s", name, oldValue, RequestContext.getUser()));
				// The in-memory value is cleared first, and then the stored row whose R_NAME
				// equals the enum name is deleted.
				preference.setValue(null);
				ModelQueries.delete(PreferenceInfo.class, Condition.ofPairs("R_NAME", preference.name()));
				commandLine.setResult(I18n.translate("label.removed"));
				ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
			} else {
				commandLine.setError(I18n.translateWithArgs("console.option_value_not_supported", "-name"));
			}
			return;
		}
		final var v = commandLine.getOption("value");
		if (StringUtils.isBlank(v)) {
			commandLine.setError(I18n.translateWithArgs("console.option_required", "-value"));
			return;
		}
		// NumberUtils.isCreatable accepts forms such as "12", "-3", "1.5" and "0x1F", so passing
		// this check does not mean the value is an integer.
		if (preference.getValueType() == Preference.PreferenceValueType.INT && !NumberUtils.isCreatable(v)) {
			commandLine.setError(I18n.translateWithArgs("console.only_number_allowed", "-value"));
			return;
		}
		if (preference == Preference.UI_COLOR) {
			if (!ColorType.supported(v)) {
				commandLine.setError(I18n.translateWithArgs("console.option_value_not_supported", "-value"));
				return;
			}
		}
			if (preference == Preference.UI_ACCENT_COLOR) {
				if (!ColorType.supported(v)) {
					commandLine.setError(I18n.translateWithArgs("console.option_value_not_supported", "-value"));
					return;
				}
			}
		// This preference is checked for a number whatever its declared value type is.
		if (preference == Preference.DOC_ACCESS_MONITOR_DURATION) {
			if (!NumberUtils.isCreatable(v)) {
				commandLine.setError(I18n.translateWithArgs("console.only_number_allowed", "-value"));
				return;
			}
		}

		// The old value is read before setValue, so the log line shows both sides of the change.
		logger.info(String.format("preference(%1s)_changed_from_%2s_to_%3s_by_%4s", name, preference.getValue(), v, RequestContext.getUser()));
		preference.setValue(v);
		preference.persist();
		// Monitoring is switched on or off at once to match the new value.
		if (preference == Preference.SUPPORT_MONITORING) {
			if (preference.isTrue()) {
				Monitoring.enable();
			} else {
				Monitoring.disable();
			}
		}
		else if (preference == Preference.SUPPORT_CHAPTER_PDF_DOWNLOAD) {
			// Cached web responses are cleared whenever the chapter PDF download setting changes.
			ResponseCache.clear();
		}
		// The result shows the value read back after setValue.
		commandLine.setResult(String.format("%s=%s", name, preference.getValue()));
		ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
	}

	/**
	 * Preference.valueOf throws for a name with no matching constant. The exception is logged here
	 * and turned into null.
	 */
	private static Preference findPreference(final String name) {
		try {
			return Preference.valueOf(name);
		} catch (final Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
	}
}
