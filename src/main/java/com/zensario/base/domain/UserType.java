/*
 * Two user states: active and inactive.
 */
package com.zensario.base.domain;

public enum UserType {
	ACTIVE, INACTIVE
}
