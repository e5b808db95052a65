/*
 * Runs Derby's table compression procedure on one table in schema DATABASE, one call at a time
 * because the method is synchronized on the class.
 */
package com.zensario.base.tool.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public final class TableCompressor
{
	public static synchronized void compressTable(String tableName)
	{
		// Null, empty or whitespace-only names return without touching the database.
		if(StringUtils.isBlank(tableName)) { return; }
		Connection connection = null;
		try
		{
			connection = ConnectionPool.acquireConnection();
			try(CallableStatement statement = connection.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('DATABASE', ?, 1)"))
			{
				// The table name is bound as a parameter rather than pasted into the SQL text.
				statement.setString(1, tableName);
				statement.execute();			
			}
		}
		catch (SQLException e)
		{
			// SQL failures are rethrown unchecked, and the finally block still returns the
			// connection.
			throw new RuntimeException(e);
		}
		finally
		{
			ConnectionPool.releaseConnection(connection);
		}
	}

}
