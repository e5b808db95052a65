package com.zensario.analytics.domain;

import com.zensario.json.JsonObject;
import com.zensario.util.MfDate;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * 접속 기록 정보를 취합한다.
 */
public final class VisitSummary {

	/** 집계 범위. "all" 이면 카테고리별, 아니면 제목별로 문서를 집계한다. */
	final String scope;
	/** 전체 접속 건수 */
	private long visitCount;
	/** 접속 기록 중 제목이 검색 키워드 #q( 로 시작하는 경우의 건수 */
	private long queryCount;

	/** 접속 기록별 날짜별 집계 (map of 날짜 이름, DailyVisitUnit) */
	private final Map<String, DailyVisitUnit> days = new TreeMap<>();
	/** 접속 기록별 시간별 집계 (map of 시 number, HourUnit) */
	private final Map<Integer, HourUnit> hours = HourUnit.createHourMap();
	/** 카테고리나 제목별 집계 (map of 카테고리 또는 제목, DocumentUnit) */
	private final Map<String, DocumentUnit> documents = new TreeMap<>();
	/** 검색 키워드별 집계 (map of 검색 키워드 문자열, QueryCount) */
	private final Map<String, QueryCount> queries = new TreeMap<>();

	/**
	 * 생성자
	 * @param scope			집계 범위
	 * @param startDate		집계할 기간 중 처음 날짜
	 * @param endDate		집계할 기간 중 마지막 날짜
	 */
	public VisitSummary(String scope, MfDate startDate, MfDate endDate) {
		// "all" groups documents by category; any other scope groups them by subject.
		this.scope = scope;
		MfDate current = startDate;
		// Every day in the range gets an entry up front, so days with no visits still appear with
		// zero counts.
		while(current.isBefore(endDate)) {
			String key = current.toCompactString();
			days.put(key, new DailyVisitUnit(this, current));
			current = current.plusDays(1);
		}
		// endDate is added separately, so the range is inclusive at both ends. If startDate is
		// after endDate, only endDate is added.
		String key = endDate.toCompactString();
		days.put(key, new DailyVisitUnit(this, endDate));
	}

	/** Visit 객체로 날짜, 시간, 카테고리나 제목, 인덱스 등을 업데이트한다. */
	public final void addVisit(Visit visit) {

		visitCount++;

		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis((visit.getCreateTimeInMillis()));
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		MfDate date = new MfDate(calendar);
		String id = date.toCompactString();
		DailyVisitUnit dayUnit;
		// A visit outside the prepared range gets a new day entry; the TreeMap keeps the keys in
		// compact-date order.
		if((dayUnit = days.get(id)) == null) {
			dayUnit = new DailyVisitUnit(this, date);
			days.put(id, dayUnit);
		}
		dayUnit.addVisit(visit, hour);

		hours.get(hour).increment();

		String key = "all".equals(scope) ? visit.getCategory() : visit.getSubject();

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
			// Removes the leading "#q(" and the last character, so "#q(abc)" becomes "abc".
			key = key.substring(3, key.length() - 1);
			queries.computeIfAbsent(key, QueryCount::new).increment();
		}
	}

	public final JsonObject toJson() {

		JsonObject jObj = new JsonObject();
		jObj.putLong("count", visitCount);
		jObj.putLong("queryCount", queryCount);

		jObj.putArray("dayUnits", (jArr) -> days.values().forEach(x -> jArr.addValue(x.toJson())));
		jObj.putArray("hourUnits", (jArr) -> hours.values().forEach(x -> jArr.addValue(x.toJson())));
		jObj.putArray("documentUnits", (jArr) -> documents.values().forEach(x -> jArr.addValue(x.toJson())));
		jObj.putArray("queryUnits", (jArr) -> queries.values().forEach(x -> jArr.addValue(x.toJson())));

		return jObj;
	}

}
