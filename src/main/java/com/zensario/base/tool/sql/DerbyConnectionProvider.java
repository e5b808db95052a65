/*
 * Opens connections to an embedded Derby database named "database", created on the first connect,
 * under a data folder in the user's home directory. The first call anywhere in the JVM sets the
 * Derby home property and loads the embedded driver; later calls only open connections.
 */
package com.zensario.base.tool.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DerbyConnectionProvider implements ConnectionProvider
{

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    @Override
    public final Connection getConnection() throws SQLException
    {
        // The flag is static, so compareAndSet lets exactly one thread across all instances do the
        // setup.
        if(initialized.compareAndSet(false, true))
        {
            // Set before the first connection, since embedded Derby resolves the relative database
            // name against this directory.
            System.setProperty(DatabaseType.DERBY_HOME, System.getProperty("user.home")+"/acmeware/data");
            try
            {
                Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException(e);
            }
        }
        StringBuilder url = new StringBuilder();
        url.append("jdbc:derby:");
        url.append("database");
        // create=true makes Derby create the database if it does not exist yet.
        url.append(";create=true");
        // Derby's default schema is the user name, which is the schema TableCompressor addresses.
        String dbName = "DATABASE";
        String password = "";
        return DriverManager.getConnection(url.toString(), dbName, password);
    }

    @Override
    public final DatabaseType getDatabaseType()
    {
        return DatabaseType.DERBY;
    }
    
}
