/*
 * Named, read-only map from user name to secret key; getKey returns null for a user with no entry.
 */
package com.zensario.base.tool.security;

import java.util.Collections;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

final class KeyRing
{

	final String name;
	private final Map<String, SecretKeySpec> keys;

	KeyRing(String name, Map<String, SecretKeySpec> keys)
	{
		this.name = name;
		// Wrapped in a read-only view, so callers cannot change the mapping through this ring.
		this.keys = Collections.unmodifiableMap(keys);
	}

	final SecretKeySpec getKey(String username)
	{
		return keys.get(username);
	}

}
