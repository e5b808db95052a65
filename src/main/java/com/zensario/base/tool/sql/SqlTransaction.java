package com.zensario.base.tool.sql;

import com.zensario.base.RequestContext;
import com.zensario.base.callback.Lockable;
import com.zensario.model.ModelException;
import com.zensario.model.TransactionLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SqlTransaction represents a database transaction. It holds the connection,
 * the pending statements and the locked resources of the transaction.
 */
public class SqlTransaction {

    private static final Logger logger = Logger.getLogger(SqlTransaction.class.getName());

    private Connection connection;
    private TransactionStatus status;

    private final List<String[]> pendingStatements = new ArrayList();
    private final Map<String, Lockable> resources = new ConcurrentHashMap();
    private final List<Lockable> resourceList = new ArrayList();

    /**
     * Needs a SqlTransaction on the request that is not already running, so transactions cannot
     * nest. Any exception rolls back and is rethrown wrapped in a RuntimeException. end runs in
     * every case.
     */
    public static void execute(Runnable runnable) {
        SqlTransaction tran = RequestContext.getTransaction();
        if (tran == null)
            throw new IllegalStateException("tm_cannot_be_null");

        if (tran.status == TransactionStatus.TRANSACTION)
            throw new IllegalStateException("tm_already_begin");

        try {
            tran.begin();
            runnable.run();
            tran.commit();
        } catch (Exception ex) {
            tran.rollback();
            throw new RuntimeException(ex);
        } finally {
            tran.end();
        }
    }

    /**
     * In the constructor we have the status set to "NO_TRANSACTION"
     */
    public SqlTransaction() {
        status = TransactionStatus.NO_TRANSACTION;
    }

    /**
     * @return the connection on which the transaction is running on
     */
    public final Connection getConnection() {
        return connection;
    }

    /**
     * @return the TransactionStatus property
     */
    public final TransactionStatus getStatus() {
        return status;
    }

    /**
     * This method opens a connection, sets its autocommit property to false
     * and after we set the TransactionStatus status as "TRANSACTION".
     */
    public final void begin() {

        // A failed open leaves no connection, so rollback and end do not touch an earlier one.
        connection = null;
        try {
            connection = ConnectionPool.openConnection();
            connection.setAutoCommit(false);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }

        status = TransactionStatus.TRANSACTION;
    }

    /**
     * This method releases the locked resources and passes on the pending statements before
     * committing the connection.
     */
    public final void commit() {

        try {
            //close all locked resources
            closeResources();

            // execute statements before commit
            flushStatements();

            connection.commit();
        } catch (ModelException modelException) {
            throw modelException;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * This method closes the locked resources.
     */
    private void closeResources() {
        //release locked resources and remove them from txn resources list
        Set<String> keySet = resources.keySet();

        // Removing entries while looping is allowed here, because iterating over a
        // ConcurrentHashMap key set does not throw ConcurrentModificationException.
        for (String key : keySet) {
            Lockable lockable = resources.get(key);
            lockable.lock();
            resources.remove(key);

            try {
                resourceList.remove(lockable);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    /**
     * This method passes the pending statements to the transaction logger and clears them.
     */
    private void flushStatements() {
        TransactionLogger transactionLogger = TransactionLogger.getInstance();

        // Pending statements go to the transaction logger. They are not run on this connection.
        for (String[] stmt : pendingStatements)
            transactionLogger.log(stmt);

        pendingStatements.clear();
    }

    /**
     * This method rolls back the modifications made during the transaction.
     */
    public final void rollback() {

        try {
            if (connection != null)
                connection.rollback();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            // Discards pending statements and resources unrun; their work belongs to a commit.
            pendingStatements.clear();
            resources.clear();
            resourceList.clear();
        }
    }

    /**
     * This method sets the transaction status as "NO_TRANSACTION" and
     * call the releaseConnection method from ConnectionPool class.
     */
    public final void end() {
        // The status must be reset before release, or releaseConnection keeps the connection open.
        status = TransactionStatus.NO_TRANSACTION;

        ConnectionPool.releaseConnection(connection);
    }

    public final void addStatement(String[] string) {
        pendingStatements.add(string);

        // Outside a transaction the statement is logged at once. Inside one, it waits for commit.
        if (status.equals(TransactionStatus.NO_TRANSACTION))
            flushStatements();
    }

    public final List<Lockable> getResources() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList(resourceList);
    }

    /**
     * This method registers a locked resource. If the resource already exists, it will not be added
     * to the list.
     */
    public final void addResource(String tableName, Lockable callback) {
        // The first resource registered for a table name wins, and later ones are ignored.
        if (resources.containsKey(tableName))
            return;

        resources.put(tableName, callback);
        resourceList.add(callback);
    }
}
