/*
 * Opens connections to an H2 database through DriverManager and loads the H2 driver class once per
 * JVM, on the first call. The URL names the database after a data folder in the user's home
 * directory, and connections use the user DATABASE.
 */
package com.zensario.base.tool.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class H2ConnectionProvider implements ConnectionProvider
{

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    @Override
    public final Connection getConnection() throws SQLException
    {
        // The static flag means only the first caller, on any instance, loads the driver.
        if(initialized.compareAndSet(false, true))
        {
            try
            {
                Class.forName("org.h2.Driver");
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException(e);
            }
        }
        StringBuilder url = new StringBuilder();
        // With the mem: prefix H2 keeps the database in memory, and the path that follows serves
        // as its name.
        url.append("jdbc:h2:mem:");
        url.append(String.format("%s/database", System.getProperty("user.home")+"/acmeware/data"));
        url.append(";");
        String dbName = "DATABASE";
        String password = "";
        return DriverManager.getConnection(url.toString(), dbName, password);
    }

    @Override
    public final DatabaseType getDatabaseType()
    {
        return DatabaseType.H2;
    }
    
}
