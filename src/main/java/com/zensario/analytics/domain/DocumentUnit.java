package com.zensario.analytics.domain;

import com.zensario.json.JsonObject;

/**
 * 카테고리나 제목별 접속 건수
 */
final class DocumentUnit {

	private String id;		// 카테고리 또는 제목
	private int count;		// 접속 건수

	DocumentUnit(String id) {
		this.id = id;
	}

	final void increment() {
		count++;
	}

	/**
	 * Output is only the id and the count.
	 */
	final JsonObject toJson() {
		JsonObject jObj = new JsonObject();

		jObj.putString("id", id);
		jObj.putInt("count", count);

		return jObj;
	}
}
