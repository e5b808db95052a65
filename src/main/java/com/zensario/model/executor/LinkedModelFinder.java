/*
 * Loads the models of a linked class together with their PREV_ID and NEXT_ID from the link table,
 * and returns them in chain order. buildStatement left-joins the base table to the link table on
 * ID. find reads the rows, wires previous and next references through an id map, walks the chain
 * from the head, and appends any models the walk missed. When models were missed, the whole list
 * is relinked in its new order, inside a fresh transaction if none is open and otherwise within
 * the caller's open transaction.
 */
package com.zensario.model.executor;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.base.tool.sql.TransactionStatus;
import com.zensario.model.Condition;
import com.zensario.model.LinkedModel;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LinkedModelFinder<M extends LinkedModel> extends ModelReader<M> {
    private final Class<M> modelClass;
    private final Condition condition;

    public LinkedModelFinder(Class<M> modelClass, Condition condition) {
        this.modelClass = modelClass;
        this.condition = condition;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder statementBuilder = new StatementBuilder();
        String baseTblName = AppUtils.columnNamer.getBaseName(modelClass);
        String linkTblName = AppUtils.columnNamer.getLinkName(modelClass);
        statementBuilder.append("SELECT");
        statementBuilder.appendColumn(baseTblName, "*", null);
        statementBuilder.appendColumn(linkTblName, "PREV_ID", null);
        statementBuilder.appendColumn(linkTblName, "NEXT_ID", null);
        // A left join keeps base rows even when they have no link row.
        statementBuilder.leftJoin(baseTblName, linkTblName, "ID", "ID");
        statementBuilder.appendCondition(condition);
        return statementBuilder;
    }

    public final List<M> find() {
        StatementBuilder statementBuilder = buildStatement();
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            try (PreparedStatement statement = connection.prepareStatement(statementBuilder.getSql())) {
                statement.setFetchSize(ModelQueries.FETCH_SIZE);
                SqlFactory.bindParams(statement, statementBuilder);
                try (ResultSet resultSet = statement.executeQuery()) {
                    List<M> resultList = readList(resultSet, modelClass);
                    Map<String, M> modelMap = new HashMap<>();
                    for (M m : resultList) {
                        modelMap.put(m.getId(), m);
                    }
                    String headId = null;
                    for (M m : resultList) {
                        // A neighbour id that points outside this result set resolves to null, so
                        // such a model counts as having no previous.
                        M prev = modelMap.get(m.getStringAttribute("PREV_ID"));
                        m.setPrevious(prev);
                        m.setNext(modelMap.get(m.getStringAttribute("NEXT_ID")));
                        // The head is the first model in query order whose previous is null. If
                        // every model has a previous, as in a closed cycle, headId stays null.
                        if (headId == null && prev == null) {
                            headId = m.getId();
                        }
                    }
                    List<M> sortResultList = new ArrayList<>();
                    String current = headId;
                    // Each visited model is removed from the map, so a next reference that loops
                    // back to a visited model finds nothing and ends the walk instead of cycling.
                    while (true) {
                        M temp = modelMap.get(current);
                        if (temp == null) {
                            break;
                        } else {
                            modelMap.remove(current);
                            sortResultList.add(temp);
                            if (temp.getNext() == null) {
                                break;
                            } else {
                                current = temp.getNext().getId();
                            }
                        }
                    }
                    // Models not reachable from the head are appended and the chain is rewritten
                    boolean noChange = true;
                    // Leftovers follow in HashMap iteration order, which is unspecified. For
                    // example, take rows A then B with A pointing to B, plus C whose PREV_ID names
                    // a row outside the result. A is the head, the walk yields A and B, and C is
                    // appended as A, B, C to be relinked. If C came first in query order, C would
                    // be the head instead.
                    for (String id : modelMap.keySet()) {
                        noChange = false;
                        sortResultList.add(modelMap.get(id));
                    }
                    if (!noChange) {
                        SqlTransaction transaction = RequestContext.getTransaction();
                        // With no open transaction, saveList opens one for the relink; otherwise
                        // the relink runs inside the caller's open transaction.
                        if (transaction.getStatus().equals(TransactionStatus.NO_TRANSACTION)) {
                            saveList(sortResultList);
                        } else {
                            linkNeighbors(sortResultList);
                        }
                    }
                    return sortResultList;
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (ConnectionPool.isMonitorActive()) {
                ConnectionPool.logSql("LinkedModelFinder#find", statementBuilder);
            }
            ConnectionPool.releaseConnection(connection);
        }
    }

    /**
     * Begins the request transaction, relinks and commits. On failure it rolls back and rethrows
     * unchecked, and end runs in both cases.
     */
    private void saveList(List<M> listM) {
        SqlTransaction transaction = RequestContext.getTransaction();
        try {
            transaction.begin();
            linkNeighbors(listM);
            transaction.commit();
        } catch (Exception ex) {
            transaction.rollback();
            throw new RuntimeException(ex);
        } finally {
            transaction.end();
        }
    }


    /**
     * Every model is deleted first. Each one is then given its list neighbours, with none before
     * the first or after the last, and recordChange is called with those neighbour ids. For [A, B,
     * C], A records (null, B), B records (A, C) and C records (B, null).
     */
    private static void linkNeighbors(List<? extends LinkedModel> listM) {
        for (LinkedModel m : listM) {
            m.delete();
        }
        for (int i = 0; i < listM.size(); i++) {
            LinkedModel m = listM.get(i);
            LinkedModel previous = null;
            LinkedModel next = null;
            if (i != 0) {
                previous = listM.get(i - 1);
            }
            if (i != listM.size() - 1) {
                next = listM.get(i + 1);
            }
            m.setPrevious(previous);
            m.setNext(next);
            m.recordChange(previous == null ? null : previous.getId(), next == null ? null : next.getId(), true);
        }
    }
}
