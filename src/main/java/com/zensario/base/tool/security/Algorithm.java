/*
 * Names of cryptographic algorithms, turned into their usual string form by get.
 */
package com.zensario.base.tool.security;

public enum Algorithm
{

	DES,
	RSA,
	SHA_1,
	SHA_256;

	public final String get()
	{
		// SHA_256 gives "SHA-256"; DES and RSA come back unchanged.
		return super.toString().replace("_", "-");
	}

}
