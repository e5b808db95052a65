/*
 * Kinds of object that take access grants, with two fixed membership tests over the constants.
 */
package com.zensario.base.domain;

public enum AccessControlGroup
{
	ASSISTANT
	, CATEGORY
	, CHANNEL
	, DIRECTORY
	, DOCUMENT
	, EXTERNAL_SYSTEM
	, FILTER
	, GLOSSARY
	, MILESTONE
	, PROJECT
	, TERM_GROUP;

	/**
	 * Whether this group supports access for all users
	 */
	public final boolean supportAll() {
		return (this==DOCUMENT || this==DIRECTORY || this==PROJECT);
	}

	/**
	 * True for seven constants; ASSISTANT, DIRECTORY, DOCUMENT and PROJECT return false.
	 */
	public final boolean isBase() {
		return (this==CATEGORY || this==CHANNEL || this==EXTERNAL_SYSTEM || this==FILTER
				|| this==GLOSSARY || this==MILESTONE || this==TERM_GROUP);
	}
}
