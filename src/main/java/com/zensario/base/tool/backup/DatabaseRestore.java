/*
 * Replays recorded database changes from CSV files. For Derby it first unpacks every daily backup
 * JAR and restores its files in sorted path order; then, for any database type, it replays each
 * transaction log. Each CSV row holds a query type in column 2 and a target or statement in column
 * 3, followed by its values. Insert and update rows go to their own executors, and any other row
 * runs as SQL text with a value spliced in for each placeholder.
 */
package com.zensario.base.tool.backup;

import com.zensario.base.tool.archive.JarArchiver;
import com.zensario.base.tool.csv.CsvReader;
import com.zensario.base.tool.sql.DatabaseType;
import com.zensario.model.TransactionLogger;
import com.zensario.model.executor.ProcedureCallExecutor;
import com.zensario.model.executor.QueryType;
import com.zensario.model.executor.SetClauseUpdater;
import com.zensario.model.executor.UpdateExecutor;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public class DatabaseRestore {

    private static final Logger logger = Logger.getLogger(DatabaseRestore.class.getName());

    /**
     * extract does not touch the queued-file list, so one archiver instance serves every backup.
     */
    private final JarArchiver archiver = new JarArchiver();

    public final void restore(DatabaseType type) {

        if (type == DatabaseType.DERBY) {
            logger.info("Daily backup restore is started");
            for (File file : DailyBackup.listDailyBackups()) {
                final List<String> paths = archiver.extract(file);
                // All extracted paths share the temporary directory prefix, so sorting orders them
                // by entry name regardless of archive order.
                Collections.sort(paths);
                for (String path : paths) {
                    restoreFile(new File(path));
                }
            }
        }

        logger.info("Transaction log restore is started");
        for (File logFile : TransactionLogger.listLogFiles()) {
            restoreFile(logFile);
        }
    }

    @SneakyThrows
    private void restoreFile(File file) {
        try (CsvReader reader = CsvReader.open(file)) {
            String[] line;
            // Reads until readRow returns null; a row with fewer than four columns fails in get
            // and stops the restore.
            while ((line = reader.readRow()) != null) {
                final List<String> list = Arrays.asList(line);
                QueryType queryType = queryTypeOf(list);
                if (QueryType.INSERT == queryType) {
                    runInsert(list);
                } else if (QueryType.UPDATE == queryType) {
                    runUpdate(list);
                } else {
                    runRawStatement(list);
                }
            }
        }
    }

    private static QueryType queryTypeOf(List<String> columns) {
        return QueryType.getType(columns.get(2));
    }

    private static void runInsert(List<String> columns) {
        ProcedureCallExecutor executor = new ProcedureCallExecutor(columns.get(3));
        // Columns from index 4 onward are the values; subList is a view over the row, not a copy.
        executor.setColumns(columns.subList(4, columns.size()));
        UpdateExecutor.execute(executor);
    }

    private static void runUpdate(List<String> columns) {
        SetClauseUpdater updateExecutor = new SetClauseUpdater(columns.get(3));
        updateExecutor.setColumns(columns.subList(4, columns.size()));
        UpdateExecutor.execute(updateExecutor);
    }

    private void runRawStatement(List<String> columns) {
        String query = columns.get(3);
        List<String> parameters = columns.subList(4, columns.size());
        UpdateExecutor.executeUpdate(bindParameters(query, parameters));
    }

    // replaces each '?' in order with the next parameter, blank ones as null
    private static String bindParameters(String sql, List<String> parameters) {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            // For UPDATE t SET a=? WHERE id=? with values 5 and a blank, the result is UPDATE t
            // SET a=5 WHERE id=null; values are inserted as written, without quotes, and more ?
            // than values raises IndexOutOfBoundsException.
            if ('?' == ch) {
                String column = parameters.get(index++);
                if (StringUtils.isBlank(column)) {
                    column = "null";
                }
                sb.append(column);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

}
