package com.zensario.css;

/**
 * One selector list with its declarations held as a single string.
 */
public class CssRule {
	private String selector;
	private String declarations;
	
	public CssRule() {
		
	}
	public CssRule(String selector) {
		// A null selector becomes "", so addSelector will then add a leading ", ".
		this.selector = selector == null ? "" : selector.trim();
	}
	
	public final String getSelector() {
		return this.selector;
	}
	
	public final String[] getSelectors() {
		// Throws if the selector was never set.
		String[] selectors = this.selector.split(",");
		for(int i=0;i<selectors.length;i++) {
			selectors[i] = selectors[i].trim();
		}
		return selectors;
	}

	public final void addSelector(String newSelector) {
		if(this.selector == null) {
			this.selector = newSelector;
		}
		else {
			this.selector = this.selector + ", " + newSelector;
		}
	}

	public final void setSelector(String selector) {
		this.selector = selector;
	}

	
	public final void setDeclarations(String declarations) {
		this.declarations = declarations == null ? null : declarations.trim();
	}

	public final void addDeclaration(String property, String value) {
		if(this.declarations == null) {
			this.declarations = "";
		}
		else if(!this.declarations.isEmpty() && !this.declarations.endsWith(";")) {
			this.declarations += ";";
		}
		//Add to the current declaration:
		this.declarations += String.format("%s: %s;", property, value);
	}
	
	/***
	 * Get a declaration's value by property name
	 * @return a declaration's value
	 */
	public final String getDeclarationValue(String property) {
		if(this.declarations == null) {
			//There is no declaration:
			return null;
		}
		// Match only a whole property name, so "color" does not match inside "background-color".
		int index = this.declarations.indexOf(property);
		while(index != -1 && !isPropertyAt(index, property)) {
			index = this.declarations.indexOf(property, index + 1);
		}
		if(index != -1) {
			//found the property, check the delimiter
			int delimiter = this.declarations.indexOf(':', index);
			if(delimiter != -1) {
				//The delimiter (:) is found
				int semicolon = this.declarations.indexOf(';', delimiter);
				//Get a string from one character after ":" to ";"
				return semicolon == -1 ? this.declarations.substring(delimiter + 1).trim() : this.declarations.substring(delimiter + 1, semicolon).trim();
			}
		}
		return null;
	}

	private boolean isPropertyAt(int index, String property) {
		if(index > 0) {
			char before = this.declarations.charAt(index - 1);
			if(before != ';' && !Character.isWhitespace(before)) {
				return false;
			}
		}
		return this.declarations.substring(index + property.length()).trim().startsWith(":");
	}

	
	
	public String appendTo(StringBuilder stringBuilder) {
		// A null selector or declarations prints as "null".
		stringBuilder.append(this.selector).append("{").append(this.declarations).append("}");
		return stringBuilder.toString();
	}

	
	
}
