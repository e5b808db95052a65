/*
 * Administers an IP filter whose settings live in one JSON object preference holding a mode
 * ("allow" or "deny"), an addresses array and a trustProxy flag. Each command that changes
 * settings loads the object through loadOptions, which fills in defaults, changes one part, and
 * saves it through saveOptions, which writes the preference and broadcasts a refresh. Listing
 * returns the options plus whether the filter processor reports itself enabled; that flag is only
 * added to the result and is never saved.
 */
package com.zensario.system.command;

import com.zensario.base.IpFilterProcessor;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.system.ClusterBroadcaster;

import org.apache.commons.lang3.StringUtils;

public final class IpFilterCommand extends Command {
	@Override public final String getCommandNames() { return "list-ip-filter,add-ip-filter,remove-ip-filter,clear-ip-filter,"
			+ "set-ip-filter-mode,trust-ip-filter-proxy,untrust-ip-filter-proxy"; }
	@Override public final void execute(final CommandLine cmdLine) 
	{
		final String name = cmdLine.getName();
		
		if ("list-ip-filter".equals(name)) {
			final JsonObject options = loadOptions();
			options.putBoolean("enabled", IpFilterProcessor.isEnabled());
			cmdLine.setJsonResult(options);
		}
		else if ("add-ip-filter".equals(name)) {
			final String address;
			if (StringUtils.isBlank((address = cmdLine.getOption("address")))) { cmdLine.setError(I18n.translateWithArgs("console.option_required", "-address")); return; }
			
			final JsonObject options = loadOptions();
			final JsonArray addresses = options.getOrCreateArray("addresses");
			// Duplicates are found by comparing each stored item's string form with the new
			// address; on a duplicate an error is set and nothing is saved.
			for (final JsonValue existed : addresses.getItems()) {
				if (address.equals(existed.toString())) { cmdLine.setError(String.format("%s is already exists.", address)); return; }
			}
			
			addresses.addString(address);
			
			saveOptions(options);
			
			cmdLine.setResult(String.format("%s is added.", address));
		}
		else if ("remove-ip-filter".equals(name)) {
			final String address;
			if (StringUtils.isBlank((address = cmdLine.getOption("address")))) { cmdLine.setError(I18n.translateWithArgs("console.option_required", "-address")); return; }
			
			final JsonObject options = loadOptions();
			final JsonArray addresses = options.getArray("addresses");
			
			boolean exist = false;
			// Removal rebuilds the array from every item not equal to the address, so repeated
			// entries would all be dropped; if none matched, an error is set and the preference
			// stays untouched.
			final JsonArray remaining = new JsonArray();
			if (addresses != null) {
				for (final JsonValue existed : addresses.getItems()) {
					if (address.equals(existed.toString())) { exist = true; }
					else { remaining.addValue(existed); }
				}
			}
			if (!exist) { cmdLine.setError(String.format("%s is not exists.", address)); return; }
			
			options.putValue("addresses", remaining);
			
			saveOptions(options);
			
			cmdLine.setResult(String.format("%s is removed.", address));
		}
		else if ("clear-ip-filter".equals(name)) {
			final JsonObject options = loadOptions();
			// Clearing replaces only the addresses with an empty array; mode and trustProxy are
			// kept.
			options.putValue("addresses", new JsonArray());
			saveOptions(options);
			cmdLine.setResult("IP filter addresses cleared.");
		}
		else if ("set-ip-filter-mode".equals(name)) {
			final String mode = cmdLine.getOption("mode");
			// The mode must be exactly lowercase "allow" or "deny"; a missing option or "Allow" is
			// rejected.
			if (!"allow".equals(mode) && !"deny".equals(mode)) { cmdLine.setError("Mode must be allow or deny."); return; }
			final JsonObject options = loadOptions();
			options.putString("mode", mode);
			saveOptions(options);
			cmdLine.setResult(String.format("IP filter mode changed to %s.", mode));
		}
		else if ("trust-ip-filter-proxy".equals(name)) { setProxyTrust(cmdLine, true); }
		else if ("untrust-ip-filter-proxy".equals(name)) { setProxyTrust(cmdLine, false); }
	}
	
	/**
	 * Shared by the trust and untrust commands, which differ only in the boolean stored under
	 * trustProxy.
	 */
	private void setProxyTrust(final CommandLine cmdLine, final boolean trustProxy)
	{
		final JsonObject options = loadOptions();
		options.putBoolean("trustProxy", trustProxy);
		saveOptions(options);
		cmdLine.setResult(String.format("IP filter proxy header trust changed to %s.", trustProxy));
	}
	
	/**
	 * A blank mode defaults to "allow" and a missing addresses array to an empty one, so callers
	 * can use both without null checks; the defaults are stored only if the caller later saves.
	 */
	private static JsonObject loadOptions() 
	{
		final JsonObject options = Preference.IP_FILTER_OPTION.getJsonObject();
		if (StringUtils.isBlank(options.getString("mode"))) { options.putString("mode", "allow"); }
		if (options.getArray("addresses") == null) { options.putValue("addresses", new JsonArray()); }
		return options;
	}
	
	/**
	 * Every settings change goes through here, so no change is stored without the cluster refresh
	 * broadcast.
	 */
	private static void saveOptions(final JsonObject options) 
	{
		Preference.IP_FILTER_OPTION.setJsonObject(options);
		ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
	}
}
