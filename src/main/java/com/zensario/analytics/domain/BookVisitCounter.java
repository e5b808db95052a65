/*
 * Counts views of a book, blog or article by adding two sources: yearly totals queried from
 * R_VISIT and per-year counts held in VisitCache. The query groups rows by creation year and
 * writes numberOfVisits plus one numberOfVisits<year> key per year. Cache key "total" adds to
 * numberOfVisits, and other cache keys add to the matching year key.
 */
package com.zensario.analytics.domain;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

/**
 * 도서, 블로그, 아티클의 열람 건수를 조회한다.
 */
final class BookVisitCounter {

	/**
	 * DB에 저장된 연도별 열람 건수에 캐시에 쌓인 건수를 병합하여 결과를 반환한다.
	 * @param book		Book 서브타입
	 * @param startTime	조회 기준 시간 (Long.MIN_VALUE 이면 제한 없음)
	 * @return			열람 건수
	 */
	final JsonObject countVisits(Book book, long startTime) {

		// Any other book type gets only numberOfVisits set to 0, with no database or cache lookup.
		if(!book.isArticle() && !book.isBlog() && !book.isBook()) {
			JsonObject res = new JsonObject();
			res.putInt("numberOfVisits", 0);
			return res;
		}
		JsonObject res = new JsonObject();

		Connection conn = null;
		try {
			long t = startTime;
			StringBuilder query = new StringBuilder("SELECT Y, COUNT(*) FROM (");
			query.append("SELECT ");
			// The syntax for taking the year differs by database type, so the pool's type picks
			// between EXTRACT and YEAR.
			if(ConnectionPool.getDatabaseType() == DatabaseType.ORACLE) {
				query.append("EXTRACT(YEAR FROM R_CREATE_TIME)");
			} else {
				query.append("YEAR(R_CREATE_TIME)");
			}
			query.append(" AS Y, R_CATEGORY FROM R_VISIT WHERE R_CATEGORY = ?");
			if(t != Long.MIN_VALUE) {
				query.append(" AND R_CREATE_TIME > ?");
			}
			query.append(") G GROUP BY Y");
			conn = ConnectionPool.acquireConnection();
			try(PreparedStatement select = conn.prepareStatement(query.toString())) {
				select.setString(1, book.getId());
				// The timestamp is bound only when the R_CREATE_TIME filter was appended, so both
				// checks must test the same sentinel.
				if(startTime != Long.MIN_VALUE) {
					Timestamp ts = new Timestamp(startTime);
					select.setTimestamp(2, ts);
				}
				try(ResultSet rs = select.executeQuery()) {
					long resultNumberOfVisits = 0;
					while(rs.next()) {
						long count = rs.getLong(2);
						resultNumberOfVisits += count;
						String key = "numberOfVisits" + rs.getString(1);	// numberOfVisits2017
						res.putLong(key, count);
					}
					// If no rows come back, the total is still written as 0.
					res.putLong("numberOfVisits", resultNumberOfVisits);	// numberOfVisits
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			ConnectionPool.releaseConnection(conn);
		}

		// 캐시에 쌓인 연도별 열람 건수를 합산한다.
		Map<String, Long> counts = VisitCache.getInstance().countsByYear(book.getId());
		counts.forEach((k, v) -> {
			if("total".equals(k)) {
				if(res.hasKey("numberOfVisits")) {
					v = v + res.getLong("numberOfVisits");
				}
				res.putLong("numberOfVisits", v);
			} else {
				String key = "numberOfVisits" + k;	// numberOfVisits2017
				if(res.hasKey(key)) {
					// For example, a database count of 5 and a cache count of 3 for key 2017 give
					// numberOfVisits2017 = 8; a year found only in the cache is stored as is.
					v = v + res.getLong(key);
				}
				res.putLong(key, v);
			}
		});

		return res;
	}

}
