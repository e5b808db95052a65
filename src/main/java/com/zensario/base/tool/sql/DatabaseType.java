/*
 * Supported database vendors, names of vendor system properties, and a per-constant version that
 * feature checks such as isSupportDatetime2 read.
 */
package com.zensario.base.tool.sql;

public enum DatabaseType
{

	DERBY,
	ORACLE,
	MS_SQL,
	MY_SQL,
	H2;

	public static final String DERBY_HOME = "derby.system.home";
	public static final String H2_HOME = "h2.baseDir";
	public static final String ORACLE_JDBC_J2EE13_COMPLIANT = "oracle.jdbc.J2EE13Compliant";

	/**
	 * Each constant is a single shared instance, so a version set here holds for every user of
	 * that constant in the JVM.
	 */
	private int version;
	public final int getVersion()
	{
		return version;
	}
	public final void setVersion(int version)
	{
		this.version = version;
	}

	public final boolean isSupportDatetime2()
	{
		// True only for MS_SQL with version 10 or above; version 9 gives false.
		return (this == MS_SQL && version > 9) ? true : false;
	}

	public final boolean isInternal()
	{
		// True for DERBY and H2, false for the other vendors.
		return (this == DERBY || this == H2) ? true : false;
	}

}
