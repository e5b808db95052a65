/*
 * Builds one comma-separated, translated text listing how two JSON config objects differ.
 * describeChanges scans the old keys for removed or changed values, then the new keys for added
 * ones, appending each change to a shared builder through appendChange, and returns null when
 * nothing differs. The builder is instance state that persists across calls.
 */
package com.zensario.book.diff;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

import org.apache.commons.lang3.Strings;

final class ConfigChangeDescriber {

	private final JsonObject oldConfig;
	private final JsonObject newConfig;
	private final StringBuilder description = new StringBuilder();

	ConfigChangeDescriber(final JsonObject oldConfig, final JsonObject newConfig) {
		this.oldConfig = oldConfig;
		this.newConfig = newConfig;
	}

	public final String describeChanges() {
		// iterate the old first
		for (final String property : this.oldConfig.getKeys()) {
			final JsonValue oldValue = this.oldConfig.getValue(property);
			final JsonValue newValue = this.newConfig.getValue(property);

			// Values are compared by their string forms, case-sensitively; a key absent from the
			// new object yields null and is reported as removed.
			final String oldText = oldValue == null ? null : oldValue.toString();
			final String newText = newValue == null ? null : newValue.toString();
			if (newText == null) {
				// property removed
				appendChange(property, oldText, null);
			} else {
				if (!Strings.CS.equals(oldText, newText)) {
					// property changed
					appendChange(property, oldText, newText);
				}
			}
		}

		// iterate for added properties
		for (final String property : this.newConfig.getKeys()) {
			final JsonValue oldValue = this.oldConfig.getValue(property);
			// Only keys missing from the old object are reported here; keys present in both were
			// handled in the first pass, so none is reported twice.
			if (oldValue == null) {
				// new property
				appendChange(property, null, this.newConfig.getValue(property).toString());
			}
		}

		if (this.description.length() == 0) {
			// no changes
			return null;
		}
		return this.description.toString();
	}

	/**
	 * A null side is replaced by the translated none label; entries after the first are prefixed
	 * with a comma, and each reads as the translated property label, a colon, then the old-to-new
	 * change text.
	 */
	private void appendChange(final String property, String oldValue, String newValue) {
		if (oldValue == null) {
			oldValue = I18n.translate(I18n.translate("label.none"));
		}
		if (newValue == null) {
			newValue = I18n.translate(I18n.translate("label.none"));
		}
		if (this.description.length() > 0) {
			this.description.append(", ");
		}
		this.description.append(I18n.translate("label." + property)).append(": ");
		this.description.append(I18n.translateWithArgs("label.change_description", oldValue, newValue));
	}
}
