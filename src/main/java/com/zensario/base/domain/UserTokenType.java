/*
 * Kinds of user token: RABBITZ, the default in UserToken, and LDAP.
 */
package com.zensario.base.domain;

public enum UserTokenType {
	RABBITZ, LDAP
}
