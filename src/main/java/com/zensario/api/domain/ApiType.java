package com.zensario.api.domain;

import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

/**
 *  API 유형을 정의합니다.
 */
public enum ApiType {
	BACKUP,

	BUILD_DOC,

	DOC,

	EVENT,

	GROUP,

	LABEL,

	PROJECT,

	RESTORE,

	TRANSLATE,

	USER;

	/**
	 * 이 {@code ApiType}의 요청에 {@code action} 매개변수가 필요한 경우 {@code true}, 그렇지 않은 경우 {@code false}를 반환합니다.
	 * @return {@link #BUILD_DOC}이 아니면 {@code true}, 그렇지 않으면 {@code false}
	 */
	public final boolean requireAction() {
		// BUILD_DOC requests need no action parameter. Every other type needs one.
		if (this == BUILD_DOC) {
			return false;
		}
		return true;
	}

	/**
	 * 지정된 {@code actionType} 이 이 {@code ApiType} 에서 지원될 수 있는 경우 {@code true}, 그렇지 않은 경우 {@code false}에 반환됩니다.
	 * @param actionType 지원 인증을 받으려는 {@code ActionType}
	 * @return {@code actionType}이 이 {@code ApiType}에 지원될 수 있는 경우 {@code true}, 그렇지 않은 경우 {@code false}
	 */
	public final boolean support(ActionType actionType) {
		// ActionTypes with no ApiType, such as EMPTY and UNKNOWN, are supported by no ApiType.
		if (this == actionType.getApiType()) {
			return true;
		}
		return false;
	}

	/**
	 * {@code ApiType}이 현재 사용할 수 있는지 여부를 반환합니다.
	 * <ul>
	 * <li>{@linkplain #TRANSLATE Translate API}: {@linkplain AppUtils#hasHomeApp() Home 앱}이 설정된 경우 사용할 수 있습니다.</li>
	 * </ul>
	 * @return 이 {@code ApiType}을 사용할 수 있는 경우 {@code true}, 그렇지 않은 경우 {@code false}
	 */
	public final boolean supported() {
		if (this == TRANSLATE) {
			// TRANSLATE is available only when a home app is set.
			return AppUtils.hasHomeApp();
		}
		return true;
	}

	/**
	 * 이 {@code ApiType} JSON 인스턴스를 반환합니다.
	 * @return {@code ApiType} JSON 개체
	 */
	public final JsonObject toJson() {
		JsonObject json = new JsonObject();
		{
			// Name and value are both the enum constant name.
			json.putString("name", name());
			json.putString("value", name());
		}
		return json;
	}
}
