package com.zensario.analytics.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

final class RevisionSummary2 {

    // counts the revision rows of all the book's chapters,
    // limited to those created after lastFetchTime when it is set

    static JsonObject countEdits(
        final Book book,
        final long lastFetchTime
    ) {
        Connection connection = null;
        try {
            StringBuilder buf = new StringBuilder();
            buf.append("SELECT COUNT(*) FROM ");

            // The table name is resolved inside a request context that has the book cached, so the
            // lookup can see which book the query is for.
            RequestContext.runInContext(() -> {
                RequestContext.cacheModel(book);
                buf.append(AppUtils.fileHelper.getTableName(ChapterElement.class));
            });

            buf.append(" WHERE R_CHAPTER_ID IN (SELECT R_ID FROM R_CHAPTER ");
            buf.append("WHERE R_BOOK_ID = ?)");

            // Long.MIN_VALUE means no lower bound: count every revision of the book.
            if(lastFetchTime != Long.MIN_VALUE) {
                buf.append(" AND R_CREATE_TIME > ?");
            }

            connection = ConnectionPool.acquireConnection();

            //noinspection SqlSourceToSinkFlow
            try(
                var statement = connection.prepareStatement(buf.toString())
            ) {
                // Parameter order follows the SQL text: book id first, then the optional time
                // bound as parameter 2.
                statement.setString(1, book.getId());

                if(lastFetchTime != Long.MIN_VALUE) {
                    statement.setTimestamp(2, new Timestamp(lastFetchTime));
                }

                try(
                    var rs = statement.executeQuery()
                ) {
                    JsonObject json = new JsonObject();
                    // COUNT(*) always yields one row; the zero fallback only covers an empty
                    // result set.
                    json.putLong("numberOfEdits", rs.next() ? rs.getLong(1) : 0L);
                    return json;
                }
            }
        } catch(SQLException e) {
            // SQL failures surface unchecked, but the finally block still hands the connection
            // back.
            throw new RuntimeException(e);
        } finally {
            // Runs even when getConnection failed, so release receives null in that case.
            ConnectionPool.releaseConnection(connection);
        }
    }
}
