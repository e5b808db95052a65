/*
 * A rule that holds nested rules, such as an at-rule block, and writes its selector with every
 * child's own text inside one pair of braces.
 */
package com.zensario.css;

import java.util.ArrayList;
import java.util.List;

public final class CssBlock extends CssRule {
	private final List<CssRule> rules = new ArrayList<CssRule>();
	
	CssBlock(String selector) {
		super(selector);
	}
	
	final void addRule(CssRule rule) {
		this.rules.add(rule);
	}
	
	public final List<CssRule> getRules() {
		return this.rules;
	}

	@Override
	public final String appendTo(StringBuilder css) {
		css.append(this.getSelector()).append("{");
		for(CssRule x : this.rules) {
			x.appendTo(css);
		}
		css.append("}");
		// Returns the whole builder's text, including anything written before this block.
		return css.toString();
	}
	
}
