package com.zensario.analytics.domain;

import com.zensario.json.JsonObject;
import com.zensario.util.MfDate;

import java.util.Map;
import java.util.TreeMap;

/**
 * 날짜별 접속 기록
 */
final class DailyVisitUnit {

	/** 날짜별 집계가 속한 VisitSummary */
	private VisitSummary parent;
	/** 해당 날짜 */
	private MfDate day;
	/** 해당 날짜의 접속 건수 */
	private long visitCount;
	/** 해당 날짜의 접속 중 검색 키워드의 건수 */
	private long queryCount;
	/** 접속 시간별 집계 (map of Hour number, HourUnit) */
	private Map<Integer, HourUnit> hours = HourUnit.createHourMap();
	/** 카테고리나 제목별 집계 (map of 카테고리 또는 제목, DocumentUnit) */
	private Map<String, DocumentUnit> documents = new TreeMap<>();
	/** 검색 키워드별 집계 (map of 검색 키워드 문자열, QueryCount) */
	private Map<String, QueryCount> queries = new TreeMap<>();

	DailyVisitUnit(VisitSummary parent, MfDate day) {
		this.parent = parent;
		this.day = day;
	}

	/** Visit 객체로 시간, 카테고리나 제목, 인덱스 등을 업데이트한다. */
	final void addVisit(Visit visit, int hour) {

		visitCount++;

		// hour must be 0 to 23, because only those keys exist in the map and any other value gives
		// null.
		hours.get(hour).increment();

		// The scope rule is taken from the parent, so a day groups documents the same way as its
		// summary.
		String key = "all".equals(parent.scope) ? visit.getCategory() : visit.getSubject();

		if(key != null) {
			// key 가 #q( 로 시작하면 모두 한 레코드에 뭉뚱그린다.
			if(key.startsWith("#q(")) {
				key = "#q(...)";
			}

			DocumentUnit documentUnit;
			if((documentUnit = documents.get(key)) == null) {
				documentUnit = new DocumentUnit(key);
				documents.put(key, documentUnit);
			}

			documentUnit.increment();
		}

		key = visit.getSubject();
		if(key != null && key.startsWith("#q(")) {
			queryCount++;
			// Removes the "#q(" prefix and one trailing character, so "#q(java)" gives the query
			// java.
			key = key.substring(3, key.length() - 1);
			queries.computeIfAbsent(key, QueryCount::new).increment();
		}
	}

	final JsonObject toJson() {

		JsonObject jObj = new JsonObject();
		jObj.putString("id", day.toCompactString());
		// The label is an unpadded month/day, so March 5 becomes "3/5".
		jObj.putString("label", String.format("%d/%d", day.getMonthValue(), day.getDayOfMonth()));
		// value and count hold the same number; value is the field named like HourUnit's chart
		// field.
		jObj.putLong("value", visitCount);
		jObj.putLong("count", visitCount);
		jObj.putLong("queryCount", queryCount);

		jObj.putArray("hourUnits", (jArr) -> hours.values().forEach(x -> jArr.addValue(x.toJson())));
		jObj.putArray("documentUnits", (jArr) -> documents.values().forEach(x -> jArr.addValue(x.toJson())));
		jObj.putArray("queryUnits", (jArr) -> queries.values().forEach(x -> jArr.addValue(x.toJson())));

		return jObj;
	}
}
