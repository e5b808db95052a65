/*
 * Kinds of accessor; the first two names are also stored as accessor values.
 */
package com.zensario.base.domain;

public enum AccessorType {
	ALL_USERS,
	PROJECT_MEMBERS,
	GROUP,
	USER
}
