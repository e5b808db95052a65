/*
 * Enables or disables one element type by editing a JSON object preference that records disabled
 * types as lowercase keys mapped to true. The -type option is lowercased and accepted only if its
 * uppercase form names a style type listed among the supported paragraphs. Enabling removes the
 * key, disabling sets it to true, and the whole object is written back.
 */
package com.zensario.system.command;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ElementTypeCommand extends Command {
	
	private static final Logger logger = Logger.getLogger(ElementTypeCommand.class.getName());
	
	@SuppressWarnings("null")
	@Override
	public final String getCommandNames() {
		return "enable-element-type,disable-element-type";
	}
	
	@Override
	public final void execute(final CommandLine cmdLine) {
		
		String type;
		
		if (StringUtils.isBlank((type = cmdLine.getOption("type")))) {
			
			cmdLine.setError(I18n.translateWithArgs("console.option_required", "-type"));
			
			return;
		}
		
		// Lowercasing makes the stored key independent of input case: an input "Title" is stored
		// as "title" and checked against the enum as "TITLE".
		if (isSupportedType((type = type.toLowerCase()))) {
			
			final JsonObject disabledElementTypes = Preference.DISABLED_ELEMENT_TYPES.getJsonObject();
			
			if ("enable-element-type".equals(cmdLine.getName())) {
				
				disabledElementTypes.remove(type);
				
				Preference.DISABLED_ELEMENT_TYPES.setJsonObject(disabledElementTypes);
				
				cmdLine.setResult(String.format("%s enabled", type));
			}
			else {
				
				disabledElementTypes.putBoolean(type, true);
				
				Preference.DISABLED_ELEMENT_TYPES.setJsonObject(disabledElementTypes);
				
				cmdLine.setResult(String.format("%s disabled", type));
			}
		}
		else {
			cmdLine.setError(I18n.translateWithArgs("console.option_value_not_supported", "-type"));
		}
	}
	
	/**
	 * Returns false after logging a warning when valueOf throws because no enum constant has that
	 * name, and returns false without logging when the constant exists but is not a supported
	 * paragraph.
	 */
	private static boolean isSupportedType(final String type) {
		
		try {
			final StyleType styleType = StyleType.valueOf(type.toUpperCase());
			
			for (StyleType paragraph : StyleType.getSupportedParagraphs()) {
				
				if (paragraph == styleType) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		
		return false;
	}
}
