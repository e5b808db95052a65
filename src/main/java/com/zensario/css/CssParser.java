package com.zensario.css;

import org.apache.commons.lang3.StringUtils;

/**
 * Single-pass parser for flat rules and one level of @-blocks; it does not handle comments,
 * strings containing braces, or nested blocks.
 */
public final class CssParser {

	public final RuleList parse(String css) {
		RuleList rules = new RuleList();
		if(StringUtils.isBlank(css)) {
			return rules;
		}
		
		// An empty or blank input returns an empty list.
		css = css.trim();
		int length = css.length();
		
		CssBlock block = null;
		CssRule rule = null;
		StringBuilder xpath = new StringBuilder();
		
		for(int i=0;i<length;i++) {
			char x = css.charAt(i);
			if(block == null) {
				if(rule == null) {
					if(x == '{') {
						//Start a rule
						rule = new CssRule(xpath.toString());
						rules.addRule(rule);
						
						xpath.setLength(0);
					}
					else if(xpath.length() == 0) {
						if(CssParser.isWhitespace(x)) {
							//do nothing
						}
						else if(x == '@') {
							//Start a block
							xpath.append(x);
							// If no "{" follows, the header is dropped and the loop ends.
							while(++i < length) {
								char y = css.charAt(i);
								if(y == '{') {
									block = new CssBlock(xpath.toString());
									rules.addRule(block);
									xpath.setLength(0);
									break;
								}
								xpath.append(y);
							}
						}
						else {
							xpath.append(x);
						}
					}
					else {
						//Append a rule's selector character
						xpath.append(x);
					}
				}
				else {
					//close the rule
					if(x == '}') {
						// Declarations are stored as raw text, trimmed by setDeclarations.
						rule.setDeclarations(xpath.toString());
						rule = null;
						xpath.setLength(0);
					}
					else {
						//a character of a rule's declarations
						xpath.append(x);
					}
				}
			}
			else {
				//Inside of a CSS block
				if(rule == null) {
					//close the block
					if(x == '}') {
						// A "}" with no open rule closes the @-block.
						block = null;
						xpath.setLength(0);
					}
					else if(xpath.length() == 0) {
						// Leading whitespace before a nested selector is skipped.
						if(!CssParser.isWhitespace(x)) {
							xpath.append(x);
						}
					}
					else if(x == '{') {
						//Start a rule
						rule = new CssRule(xpath.toString());
						block.addRule(rule);
						
						xpath.setLength(0);
					}
					else {
						xpath.append(x);
					}
				}
				else {
					//Inside of a CSS rule
					//close the rule
					if(x == '}') {
						rule.setDeclarations(xpath.toString());
						rule = null;
						xpath.setLength(0);
					}
					else {
						//a character of a rule's declarations
						xpath.append(x);
					}
				}
				
			}
		}
		return rules;
	}

    private static boolean isWhitespace(char x) {
    	return x == ' ' || x == '\r' || x == '\n' || x == '\t';
    }
}
