/*
 * Handles two console commands about database connection settings: one encrypts a supplied URL,
 * username and password and stores each in its own preference, and the other only reports. Both
 * end by rendering the three stored encrypted values as an HTML definition list, so the encrypt
 * command also shows what it just saved. After saving, a preference refresh event is broadcast so
 * other cluster nodes reload the new values.
 */
package com.zensario.system.command;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.tomcat.Encryptor;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class DbInfoCommand extends Command {
	
	private static final Logger logger = Logger.getLogger(DbInfoCommand.class.getName());
	
	@Override
	public final String getCommandNames() {
		return "encrypt-db-info,get-encrypted-db-info";
	}

	@Override
	public final void execute(final CommandLine cmdLine) {
		
		/**
		 * If this command is 'encrypt-db-info', encrypt database information and save it.
		 * In any case, return the current encrypted database information.
		 */
		if ("encrypt-db-info".equals(cmdLine.getName())) {
			final Encryptor encryptor = new Encryptor();
			// Each field is encrypted and saved on its own; a blank or null option is stored as is
			// and replaces the previous value.
			final String url = encryptValue(encryptor, cmdLine.getOption("url"));
			Preference.DB_ENCRYPTED_URL.setString(url);
			final String username = encryptValue(encryptor, cmdLine.getOption("username"));
			Preference.DB_ENCRYPTED_USERNAME.setString(username);
			final String password = encryptValue(encryptor, cmdLine.getOption("password"));
			Preference.DB_ENCRYPTED_PASSWORD.setString(password);
			
			// The broadcast comes after all three values are written, so other nodes reload the
			// complete new set.
			ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
			
			logger.info("database_encrypted_by_" + RequestContext.getUser());
		}
		
		// The output reads the values back from the preferences rather than from the local
		// variables, so both commands show what is currently stored.
		final XmlWriter xmlWriter = new XmlWriter();
		
		xmlWriter.openTag("dl");
		
		xmlWriter.openTag("dt").appendText("url:").openTag("/dt");
		xmlWriter.openTag("dd").appendText(Preference.DB_ENCRYPTED_URL.getString()).openTag("/dd");
		
		xmlWriter.openTag("dt").appendText("username:").openTag("/dt");
		xmlWriter.openTag("dd").appendText(Preference.DB_ENCRYPTED_USERNAME.getString()).openTag("/dd");
		
		xmlWriter.openTag("dt").appendText("password:").openTag("/dt");
		xmlWriter.openTag("dd").appendText(Preference.DB_ENCRYPTED_PASSWORD.getString()).openTag("/dd");
		
		xmlWriter.openTag("/dl");
		
		cmdLine.setResult(xmlWriter.toString());
	}
	
	/**
	 * Returns blank or null input unchanged, so the encryptor only receives non-blank text.
	 */
	private static String encryptValue(final Encryptor encryptor, final String value) {
		
		if (StringUtils.isBlank(value)) { return value; }
		
		return encryptor.encrypt(value);
	}
}
