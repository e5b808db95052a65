/*
 * Source of JDBC connections that also reports which DatabaseType they reach; implemented here by
 * the JNDI, Derby and H2 providers.
 */
package com.zensario.base.tool.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionProvider
{

    Connection getConnection() throws SQLException;

    DatabaseType getDatabaseType();

}
