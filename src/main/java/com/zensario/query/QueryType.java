/*
 * Node kinds, sent as the "type" of entries in the database explorer tree.
 */
package com.zensario.query;

public enum QueryType {
	
	DATABASE,
	
	FUNCTIONS,
	
	SECTION,

	TABLES;
	
}
