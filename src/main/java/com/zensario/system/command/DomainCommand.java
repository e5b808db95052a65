/*
 * Lists and edits a per-language domain mapping kept as a JSON object in one preference, keyed by
 * language code. Listing renders each key and its domain as an HTML list item. Setting reads the
 * object, adds, replaces or removes one key, writes the whole object back and broadcasts a
 * preference refresh for other cluster nodes.
 */
package com.zensario.system.command;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class DomainCommand extends Command {
	
	private static final Logger logger = Logger.getLogger(DomainCommand.class.getName());
	
	@Override
	public final String getCommandNames() {
		return "list-domains,set-domain";
	}

	@Override
	public final void execute(CommandLine cmdLine) {
		
		final String cmdName = cmdLine.getName();
		
		if ("list-domains".equals(cmdName)) {
			
			final XmlWriter xmlWriter = new XmlWriter();
			xmlWriter.openTag(new Object[] { "ul" });
			
			JsonObject jsonDomains = Preference.DOMAINS.getJsonObject();
			
			// Keys appear in whatever order the JSON object yields them; an empty mapping gives an
			// empty list.
			jsonDomains.getKeys().forEach(key -> {
				xmlWriter.openTag(new Object[] { "li" }).appendText(String.format("%s: %s", key, jsonDomains.getString(key)));
			});
			
			xmlWriter.openTag(new Object[] { "/ul" });
			
			cmdLine.setResult(xmlWriter.toString());
		}
		else if ("set-domain".equals(cmdName)) {
			
			final String lang = cmdLine.getOption("lang");
			
			if (StringUtils.isBlank(lang)) {
				cmdLine.setError(I18n.translateWithArgs("console.option_required", "-lang"));
			}
			else {
				final String domain = cmdLine.getOption("domain");
				
				final JsonObject jsonDomains = Preference.DOMAINS.getJsonObject();
				
				// A blank -domain removes the language's entry instead of storing an empty domain,
				// e.g. -lang ja with no -domain deletes the "ja" key.
				if (StringUtils.isBlank(domain)) {
					jsonDomains.remove(lang);
				}
				else {
					jsonDomains.putString(lang, domain);
				}
				
				// The modified object is written back before the broadcast, so other nodes read
				// the updated mapping.
				Preference.DOMAINS.setJsonObject(jsonDomains);
				
				logger.info(String.format("set-domain-by-lang_%s_%s_disabled_by_%s", lang, domain, RequestContext.getUser()));
				
				ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
			}
		}
	}
}
