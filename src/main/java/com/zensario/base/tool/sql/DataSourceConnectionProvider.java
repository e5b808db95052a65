/*
 * Gets connections from a container DataSource found through JNDI and works out which database it
 * reaches. The DataSource is looked up lazily on first use, after system properties for several
 * vendors have been set. Once a test connection has identified the DatabaseType, the properties of
 * the other vendors are cleared and the product and driver versions are logged. Each setup
 * connection is counted in Monitoring and handed back through ConnectionPool.releaseConnection.
 */
package com.zensario.base.tool.sql;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.monitor.Monitoring;
import com.zensario.base.tool.monitor.MonitorType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DataSourceConnectionProvider implements ConnectionProvider
{

	private static final Logger LOGGER = Logger.getLogger(DataSourceConnectionProvider.class.getName());

	private DataSource dataSource;
	private DatabaseType databaseType;

	@Override
	public final Connection getConnection() throws SQLException
	{
		// Lazy lookup on the first call; the database directory comes from the DB_DIR preference.
		if (dataSource == null)
		{
			initialize(Preference.DB_DIR.getString());
		}
		return dataSource.getConnection();
	}

	/**
	 * Forces setup ahead of first use: it looks up the DataSource if needed and opens one
	 * connection, and the type detection, property cleanup and logging run again only if the type
	 * is still unknown after initialize.
	 */
	public final void ensureInitialized() throws SQLException
	{
		Connection connection = null;
		try
		{
			Monitoring.increment(MonitorType.SQL_CONNECTION);

			if (dataSource == null)
			{
				initialize(Preference.DB_DIR.getString());
			}

			connection = dataSource.getConnection();
			if (databaseType == null)
			{
				detectDatabaseType(connection);
				clearVendorProperties();
				logDatabaseInfo();
			}
		}
		finally
		{
			// In finally, so the connection goes back to the pool even when a later step throws.
			ConnectionPool.releaseConnection(connection);
		}
	}

	// vendor properties are set up front and cleared again once the actual database is known
	private void initialize(String dbDir) throws SQLException
	{
		// Set before the lookup because the DataSource and its driver may read them while the
		// first connections are made; which of them stay is decided only after detection.
		System.setProperty(DatabaseType.ORACLE_JDBC_J2EE13_COMPLIANT, "true");
		System.setProperty(DatabaseType.DERBY_HOME, dbDir);
		System.setProperty(DatabaseType.H2_HOME, dbDir);
		Context context = null;
		try
		{
			context = new InitialContext();
			// The container must bind the DataSource under this resource name.
			dataSource = (DataSource) context.lookup("java:comp/env/jdbc/Base");

			// Must run before clearVendorProperties, since the clearing depends on databaseType.
			checkConnection();
			clearVendorProperties();
			logDatabaseInfo();
		}
		catch (NamingException ne)
		{
			// Lookup failures surface as unchecked exceptions, while SQLException passes through
			// unchanged.
			throw new RuntimeException(ne);
		}
		finally
		{
			// Releases the naming context on both success and failure.
			closeContext(context);
		}
	}

	private void checkConnection()
	{
		Connection connection = null;
		try
		{
			Monitoring.increment(MonitorType.SQL_CONNECTION);
			connection = dataSource.getConnection();
			detectDatabaseType(connection);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			ConnectionPool.releaseConnection(connection);
		}
	}

	private void detectDatabaseType(Connection connection)
	{
		databaseType = ConnectionPool.detectDatabaseType(connection);
	}

	private void clearVendorProperties()
	{
		// Example: for H2 the Derby home and the Oracle flag are removed, and h2.baseDir stays
		// set.
		if (databaseType != DatabaseType.DERBY)
		{
			System.clearProperty(DatabaseType.DERBY_HOME);
		}
		
		if (databaseType != DatabaseType.H2)
		{
			System.clearProperty(DatabaseType.H2_HOME);
		}
		
		if (databaseType != DatabaseType.ORACLE)
		{
			System.clearProperty(DatabaseType.ORACLE_JDBC_J2EE13_COMPLIANT);
		}
	}

	private void logDatabaseInfo() throws SQLException
	{
		Connection connection = null;
		try
		{
			Monitoring.increment(MonitorType.SQL_CONNECTION);
			connection = dataSource.getConnection(); 
			DatabaseMetaData metaData = connection.getMetaData();
			String msg = new StringBuilder("DataSource loaded")
					.append("\n\tDatabase: ").append(metaData.getDatabaseProductName())
					.append(" ").append(metaData.getDatabaseProductVersion())
					.append("\n\tJDBC Driver: ").append(metaData.getDriverName())
					.append(" ").append(metaData.getDriverVersion())
					.toString();
			LOGGER.info(msg);
		}
		finally
		{
			ConnectionPool.releaseConnection(connection);
		}
	}

	private static void closeContext(Context context)
	{
		// Null when the InitialContext constructor itself threw.
		if (context == null)
		{
			return;
		}

		try
		{
			context.close();
		}
		catch (NamingException ne)
		{
			// Logged rather than thrown, so a close failure in finally does not replace the
			// exception from the lookup.
			LOGGER.log(Level.SEVERE, ne.getMessage(), ne);
		}
	}

	@Override
	public final DatabaseType getDatabaseType()
	{
		// Null until a connection has been tested.
		return databaseType;
	}

}
