/*
 * Wraps a JDBC connection to track it for monitoring. Each wrapper records when it was made and
 * the call stack that made it, joins a static sorted set of open connections and adds to a running
 * count. close removes it from the set again. getStatistics reports the configured flag, the count
 * and, oldest first, each listed connection's trace and age, while every other Connection method
 * forwards unchanged to the wrapped connection.
 */
package com.zensario.base.tool.sql;

import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

public final class MonitoredConnection implements Connection
{

	/**
	 * Raised by each constructor call; getStatistics reports it as count.
	 */
	private static final AtomicLong openCount = new AtomicLong();
	/**
	 * Gives each wrapper a distinct tie-breaker for the set ordering, starting at 0.
	 */
	private static final AtomicLong nextSequence = new AtomicLong();
	/**
	 * Sorted by creation time, so the oldest open connection comes first. Two connections made in
	 * the same millisecond are ordered by their sequence number, so both are kept.
	 */
	private static final Set<MonitoredConnection> connections = new ConcurrentSkipListSet<>(Comparator.comparing((MonitoredConnection c) -> c.createTime).thenComparingLong(c -> c.sequence));

	public static JsonObject getStatistics()
	{
		JsonObject json = new JsonObject();
		// Reports ConnectionPool.wrapConnections as text, such as "true".
		json.putString("configured", String.valueOf(ConnectionPool.wrapConnections));
		json.putLong("count", openCount.get());
		json.putArray("connections", array ->
		{
			long now = System.currentTimeMillis();
			// Copying into a list gives a fixed snapshot to serialize while other threads add or
			// remove connections.
			new ArrayList<>(connections).forEach(mc -> array.addObject(obj ->
			{
				obj.putString("trace", mc.trace);
				// Age in whole seconds: a connection made 125,400 ms ago reports 125.
				obj.putLong("createTime", (now - mc.createTime) / 1000);
			}));
		});
		return json;
	}

	/**
	 * The real connection; all JDBC work goes to it.
	 */
	private final Connection delegate;
	/**
	 * Package-private, so only code in this package creates wrappers. The field initializers for
	 * createTime and sequence run before this body, so both are set before the set's comparator
	 * sees this object in add. trace is assigned before add, so a concurrent getStatistics finds
	 * it filled.
	 */
	MonitoredConnection(Connection connection)
	{
		this.delegate = connection;
		this.trace = AppUtils.getCallerStackTrace();
		connections.add(this);
		openCount.incrementAndGet();
	}

	@Override
	public final void abort(Executor executor) throws SQLException
	{
		// Goes straight to the delegate and leaves the wrapper in the tracked set; only close
		// takes it out.
		delegate.abort(executor);
	}

	@Override
	public final void clearWarnings() throws SQLException
	{
		delegate.clearWarnings();
	}

	@Override
	public final void close() throws SQLException
	{
		// Closing the delegate ends the real session, and removing the wrapper then drops it from
		// getStatistics.
		delegate.close();
		// Matches on createTime and sequence, so only this connection is removed.
		connections.remove(this);
	}

	@Override
	public final void commit() throws SQLException
	{
		// Transaction control goes straight to the delegate; the wrapper keeps no transaction
		// state of its own.
		delegate.commit();
	}

	@Override
	public final Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return delegate.createArrayOf(typeName, elements);
	}

	@Override
	public final Blob createBlob() throws SQLException
	{
		return delegate.createBlob();
	}

	@Override
	public final Clob createClob() throws SQLException
	{
		return delegate.createClob();
	}

	@Override
	public final NClob createNClob() throws SQLException
	{
		return delegate.createNClob();
	}

	@Override
	public final SQLXML createSQLXML() throws SQLException
	{
		return delegate.createSQLXML();
	}

	@Override
	public final Statement createStatement() throws SQLException
	{
		// Statements come from the delegate, so Statement.getConnection on them returns the
		// wrapped connection, not this wrapper.
		return delegate.createStatement();
	}

	@Override
	public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return delegate.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public final Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public final Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return delegate.createStruct(typeName, attributes);
	}

	@Override
	public final boolean getAutoCommit() throws SQLException
	{
		return delegate.getAutoCommit();
	}

	@Override
	public final String getCatalog() throws SQLException
	{
		return delegate.getCatalog();
	}

	@Override
	public final Properties getClientInfo() throws SQLException
	{
		return delegate.getClientInfo();
	}

	@Override
	public final String getClientInfo(String name) throws SQLException
	{
		return delegate.getClientInfo(name);
	}

	@Override
	public final int getHoldability() throws SQLException
	{
		return delegate.getHoldability();
	}

	@Override
	public final DatabaseMetaData getMetaData() throws SQLException
	{
		// The metadata also comes from the delegate, so its getConnection gives the delegate.
		return delegate.getMetaData();
	}

	@Override
	public final int getNetworkTimeout() throws SQLException
	{
		return delegate.getNetworkTimeout();
	}

	@Override
	public final String getSchema() throws SQLException
	{
		return delegate.getSchema();
	}

	@Override
	public final int getTransactionIsolation() throws SQLException
	{
		return delegate.getTransactionIsolation();
	}

	@Override
	public final Map<String, Class<?>> getTypeMap() throws SQLException
	{
		return delegate.getTypeMap();
	}

	@Override
	public final SQLWarning getWarnings() throws SQLException
	{
		return delegate.getWarnings();
	}

	@Override
	public final boolean isClosed() throws SQLException
	{
		// Reflects the delegate; the tracked set changes only through close on this wrapper.
		return delegate.isClosed();
	}

	@Override
	public final boolean isReadOnly() throws SQLException
	{
		return delegate.isReadOnly();
	}

	@Override
	public final boolean isValid(int timeout) throws SQLException
	{
		return delegate.isValid(timeout);
	}

	@Override
	public final String nativeSQL(String sql) throws SQLException
	{
		return delegate.nativeSQL(sql);
	}

	@Override
	public final CallableStatement prepareCall(String sql) throws SQLException
	{
		return delegate.prepareCall(sql);
	}

	@Override
	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public final PreparedStatement prepareStatement(String sql) throws SQLException
	{
		// Each prepareStatement and prepareCall variant passes its arguments through unchanged,
		// including result set type, concurrency and holdability.
		return delegate.prepareStatement(sql);
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		return delegate.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		return delegate.prepareStatement(sql, columnIndexes);
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return delegate.prepareStatement(sql, columnNames);
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public final void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		delegate.releaseSavepoint(savepoint);
	}

	@Override
	public final void rollback() throws SQLException
	{
		delegate.rollback();
	}

	@Override
	public final void rollback(Savepoint savepoint) throws SQLException
	{
		delegate.rollback(savepoint);
	}

	@Override
	public final void setAutoCommit(boolean autoCommit) throws SQLException
	{
		// Settings are stored only on the delegate; the wrapper adds no checks or defaults.
		delegate.setAutoCommit(autoCommit);
	}

	@Override
	public final void setCatalog(String catalog) throws SQLException
	{
		delegate.setCatalog(catalog);
	}

	@Override
	public final void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		// The interface narrows these to SQLClientInfoException, which the delegate's methods also
		// declare, so it passes through as is.
		delegate.setClientInfo(name, value);
	}

	@Override
	public final void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		delegate.setClientInfo(properties);
	}

	@Override
	public final void setHoldability(int holdability) throws SQLException
	{
		delegate.setHoldability(holdability);
	}

	@Override
	public final void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		delegate.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public final void setReadOnly(boolean readOnly) throws SQLException
	{
		delegate.setReadOnly(readOnly);
	}

	@Override
	public final Savepoint setSavepoint() throws SQLException
	{
		return delegate.setSavepoint();
	}

	@Override
	public final Savepoint setSavepoint(String name) throws SQLException
	{
		return delegate.setSavepoint(name);
	}

	@Override
	public final void setSchema(String schema) throws SQLException
	{
		delegate.setSchema(schema);
	}

	@Override
	public final void setTransactionIsolation(int level) throws SQLException
	{
		delegate.setTransactionIsolation(level);
	}

	@Override
	public final void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		delegate.setTypeMap(map);
	}

	@Override
	public final boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// isWrapperFor(MonitoredConnection.class) is decided by the delegate, not by this wrapper.
		return delegate.isWrapperFor(iface);
	}

	@Override
	public final <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Also answered by the delegate, so the result comes from the wrapped connection's side.
		return delegate.unwrap(iface);
	}

	/**
	 * Set before the constructor body runs; it orders the tracked set and is the base for the age
	 * in getStatistics.
	 */
	private final long createTime = System.currentTimeMillis();
	/**
	 * Taken once per wrapper, so two wrappers made in the same millisecond still compare as
	 * different.
	 */
	private final long sequence = nextSequence.getAndIncrement();
	/**
	 * Call stack of the code that created the wrapper, shown in getStatistics to find where an
	 * open connection came from.
	 */
	private final String trace;

}
