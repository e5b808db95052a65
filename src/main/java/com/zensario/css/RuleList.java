/*
 * Keeps CSS rules in insertion order, returns the first rule whose selector string equals the one
 * asked for, or null, and writes all rules back-to-back with no separator.
 */
package com.zensario.css;

import java.util.ArrayList;
import java.util.List;

public final class RuleList {
	private final List<CssRule> rules = new ArrayList<CssRule>();
	
	public final void addRule(CssRule rule) {
		rules.add(rule);
	}

	public final CssRule findRule(String selector) {
		for(CssRule x : rules) {
			if(selector.equals(x.getSelector())) {
				return x;
			}
		}
		return null;
	}
	
	public final List<CssRule> getRules() {
		return rules;
	}
	

	public final String toCss() {
		StringBuilder css = new StringBuilder();
		for(CssRule x : rules) {
			x.appendTo(css);
		}
		return css.toString();
	}

	
}
