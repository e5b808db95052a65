/*
 * Serialization variants chosen when values are converted through toJson or putList.
 */
package com.zensario.json;

public enum JsonMode {
	ALL,
	API,
	API_LIST,
	COMPLEX,
	DROPDOWN,
	FORM,
	FULL,
	LIST,
	NAVIGATOR,
	PAGE,
	SIMPLE,
	VIEW,
	WEB,
	MCP,
}
