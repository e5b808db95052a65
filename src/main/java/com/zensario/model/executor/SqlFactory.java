package com.zensario.model.executor;

import com.zensario.base.RequestContext;
import com.zensario.model.Condition;
import com.zensario.model.LinkedModel;
import com.zensario.model.Model;
import com.zensario.model.NullableInt;
import com.zensario.model.RevisionType;
import com.zensario.model.TransactionLogger;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/** Factory for SQL statements with transaction logging. */
public class SqlFactory {
    private static final Logger LOG = Logger.getLogger(SqlFactory.class.getName());

    /**
     * @param model Model whose record is targeted
     * @return Delete statement
     */
    public static StatementBuilder forDelete(Model model) {
        return new ModelDeleteExecutor(model.getClass(), model.getId()).buildStatement();
    }

    /**
     * Builds a delete statement for records matching the specified criteria.
     *
     * @param modelClass Model subtype
     * @param conditions Condition filters
     * @return Delete statement
     */
    public static <M extends Model> StatementBuilder forDeleteWhere(Class<M> modelClass, Condition conditions) {
        return new ModelDeleteExecutor(modelClass, conditions).buildStatement();
    }

    /**
     * Builds a delete statement for the specified intersections
     *
     * @param modelClass Name of the relation from which this is deleted.
     * @param model      Source/Destination Model
     * @return Delete statement
     */
    public static <M extends LinkedModel> StatementBuilder forLinkDelete(Class<? extends LinkedModel> modelClass, M model) {
        return new LinkDeleteExecutor(modelClass, model.getId()).buildStatement();
    }

    /**
     * Builds an insert statement for the specified model.
     *
     * @return Insert statement
     */
    public static <M extends Model> StatementBuilder forSave(M model) {
        return new ModelInsertExecutor(model).buildStatement();
    }

    /**
     * @param model Model instance
     * @return INSERT statement to populate revision table
     */
    public static <M extends Model> StatementBuilder forRevisionInsert(M model) {
        // The request context may replace the default INSERT revision type before the statement is
        // built.
        RevisionType revisionType = RequestContext.resolveRevisionType(RevisionType.INSERT);
        return new RevisionInsertExecutor(model, revisionType).buildStatement();
    }

    /**
     * Builds an insert statement for a linked model.
     *
     * @return Insert statement
     */
    public static <M extends LinkedModel> StatementBuilder forJoin(Class<M> modelClass, String recordId, String prevId, String nextId) {
        return new LinkedInsertExecutor(modelClass, recordId, prevId, nextId).buildStatement();
    }

    /**
     * Records the statement before binding, so a write is logged even if binding or execution
     * later fails.
     */
    static void bindParams(PreparedStatement statement, StatementBuilder builder) {
        try {
            logStatement(builder);
            recordStatement(builder);
            // JDBC parameter indexes start at 1, so the counter is incremented before each bind.
            var index = 0;
            var params = builder.getParams();
            for (Object param : params) {
                index++;
                // A NullableInt carries the SQL type code for setNull instead of a value, since
                // setObject cannot type a null.
                if (param instanceof NullableInt) {
                    statement.setNull(index, ((NullableInt) param).getValue());
                } else {
                    statement.setObject(index, param);
                }
            }
        } catch (Throwable e) {
            // Rethrows checked SQL exceptions unchanged without declaring them on this method.
            throw sneakyThrow(e);
        }
    }

    /**
     * Replaces prepared statement placeholders in a StatementBuilder with literal values for logging and transaction recording.
     *
     * @param builder StatementBuilder containing SQL statement and parameters
     * @return SQL string with parameters replaced by formatted values
     */
    static String interpolate(StatementBuilder builder) {
        // Each pass fills the leftmost remaining placeholder, so parameters must be in placeholder
        // order.
        var index = 0;
        var sql = builder.getSql();
        List<Object> params = builder.getParams();
        while (index < params.size()) {
            // quoteReplacement stops a "$" or "\" in a value being read as a group reference; a
            // "?" inside a value would be filled by the next parameter.
            sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(formatValue(params.get(index))));
            index++;
        }
        return sql;
    }

    static void logStatement(StatementBuilder builder) {
        List<Object> params = builder.getParams();
        LOG.finest(builder.getSql() + '\n' + params.toString());
    }

    static void recordStatement(StatementBuilder builder) {
        // Statements typed "S" are never recorded in the transaction log.
        if (builder.getType().equals("S")) {
            return;
        }
        var transaction = RequestContext.getTransaction();
        try {
            // Without a request transaction the shared logger records the statement.
            if (transaction == null) {
                TransactionLogger.getInstance().log(toArgs(builder));
            } else {
                transaction.addStatement(toArgs(builder));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Flattens the StatementBuilder into a String array holding the request start time,
     * the statement id, the query type, the SQL and the formatted parameters.
     *
     * @param builder The StatementBuilder instance
     * @return String array containing log data
     */
    private static String[] toArgs(StatementBuilder builder) {
        // Layout: start time, id, type, SQL, then one entry per parameter in binding order.
        List<String> args = new ArrayList<>();
        args.add(Long.toString(RequestContext.getStartTime()));
        args.add(builder.getId());
        args.add(builder.getType());
        args.add(builder.getSql());
        for (Object param : builder.getParams()) {
            if (param instanceof NullableInt) {
                // A typed null is recorded as an empty string, not as a quoted value.
                args.add("");
            } else {
                args.add(formatValue(param));
            }
        }
        return args.toArray(new String[0]);
    }

    /**
     * Formats SQL parameter values for interpolation.
     * Numbers are kept bare while strings are quoted and single quotes are escaped.
     *
     * @param param Object to format
     * @return Formatted string representation
     */
    private static String formatValue(Object param) {
        // Only Integer, Long and Double stay bare; other numbers such as BigDecimal are quoted
        // like strings.
        if (isNumeric(param)) {
            return param.toString();
        }
        // Doubling single quotes turns O'Brien into 'O''Brien'.
        return "\'" + param.toString().replace("'", "''") + "\'";
    }

    private static boolean isNumeric(Object param) {
        var clazz = param.getClass();
        if (clazz == Integer.class) { return true; }
        if (clazz == Long.class) { return true; }
        if (clazz == Double.class) { return true; }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
