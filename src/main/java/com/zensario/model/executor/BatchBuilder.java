/*
 * Collects StatementBuilders in insertion order and runs them either as one JDBC batch through
 * BatchWriter or one at a time with a progress callback. add lets the caller fill a fresh builder,
 * while addBook and addModel queue delete statements made by SqlFactory.
 */
package com.zensario.model.executor;

import com.zensario.book.domain.Book;
import com.zensario.model.Condition;
import com.zensario.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class BatchBuilder {
    private final List<StatementBuilder> statements;

    public BatchBuilder() {
        statements = new ArrayList<>();
    }

    public final void execute() {
        BatchWriter.executeStatements(statements);
    }

    public final void add(Consumer<StatementBuilder> consumer) {
        StatementBuilder statement = new StatementBuilder();
        // The builder is queued before the consumer fills it, so it stays in the list even if the
        // consumer throws.
        statements.add(statement);
        consumer.accept(statement);
    }

    public final void addBook(Book book) {
        statements.add(SqlFactory.forDelete(book));
    }

    public final void addModel(Class<? extends Model> modelClass, Consumer<Condition> consumer) {
        Condition condition = new Condition();
        consumer.accept(condition);
        statements.add(SqlFactory.forDeleteWhere(modelClass, condition));
    }

    /**
     * Each statement runs separately through UpdateExecutor on its own connection, so a failure
     * midway leaves earlier ones applied. The callback gets the zero-based index and the total,
     * e.g. (0,3), (1,3), (2,3) for three statements.
     */
    public final void executeWithProgress(BiConsumer<Integer, Integer> consumer) {
        int index = 0;
        for (StatementBuilder statement : statements) {
            SqlFactory.logStatement(statement);
            SqlFactory.recordStatement(statement);
            UpdateExecutor.executeUpdate(SqlFactory.interpolate(statement));
            consumer.accept(index++, statements.size());
        }
    }
}
