package com.zensario.api.domain;

/**
 * API {@code Action Type}을 정의합니다.
 * <p>각 {@code ActionType}은 하나의 {@code ApiType}에 속합니다.
 *
 */
public enum ActionType {
	/**
	 * Each constant is built from its ApiType and whether it is a read-only (get) action.
	 */
	BACKUP_DOWNLOAD_UPLOAD_FILE(ApiType.BACKUP, false),

	BACKUP_GET_UPLOAD_FIRST_DIRECTORY(ApiType.BACKUP, true),

	BACKUP_GET_UPLOAD_FILES(ApiType.BACKUP, false),

	BACKUP_GET_TABLES(ApiType.BACKUP, true),

	BACKUP_GET_TIME(ApiType.BACKUP, true),

	BACKUP_TABLE(ApiType.BACKUP, false),

	CHAPTER_COPY(ApiType.DOC, false),

	CHAPTER_MOVE(ApiType.DOC, false),

	CHAPTER_UPDATE(ApiType.DOC, false),

	DOC_ACCESS_CONTROL(ApiType.DOC, false),

	DOC_CHANGED_CHAPTER_CONTENT(ApiType.DOC, true),

	DOC_CHAPTER_CONTENT(ApiType.DOC, true),

	DOC_CHAPTER_HEADING(ApiType.DOC, true),

	DOC_COPY(ApiType.DOC, false),

	DOC_GET(ApiType.DOC, true),

	DOC_LIST(ApiType.DOC, true),

	DOC_LIST_BY_GROUP(ApiType.DOC, true),

	DOC_LIST_BY_USER(ApiType.DOC, true),

	DOC_PROJECT_GET(ApiType.DOC, true),

	DOC_PROJECT_UPDATE(ApiType.DOC, false),

	DOC_PUBLISH(ApiType.DOC, false),

	DOC_UNPUBLISH(ApiType.DOC, false),

	DOC_UPDATE(ApiType.DOC, false),

	DOC_UPDATE_PARAMETER(ApiType.DOC, false),

	DOC_USER_DEFINED_ID_LIST(ApiType.DOC, true),

	DOC_EXPORT_XML(ApiType.DOC, false),

	/**
	 * EMPTY and UNKNOWN have no ApiType, so no ApiType.support call accepts them, and isGet is
	 * false for both.
	 */
	EMPTY,

	GROUP_ADD_USER(ApiType.GROUP, false),

	GROUP_CREATE(ApiType.GROUP, false),

	GROUP_GET(ApiType.GROUP, true),

	GROUP_LIST(ApiType.GROUP, true),

	GROUP_REMOVE(ApiType.GROUP, false),

	GROUP_REMOVE_USER(ApiType.GROUP, false),

	GROUP_UPDATE(ApiType.GROUP, false),

	ITEM_LIST_BY_LABEL(ApiType.LABEL, true),

	LABEL_CREATE(ApiType.LABEL, false),

	LABEL_REMOVE(ApiType.LABEL, false),

	LABEL_LIST_BY_USER(ApiType.LABEL, true),

	LABEL_UPDATE(ApiType.LABEL, false),

	NOTIFICATION_LIST_BY_USER(ApiType.EVENT, true),

	PROJECT_LIST_BY_USER(ApiType.PROJECT, true),

	REALTIME_DOC_LIST_BY_USER(ApiType.DOC, true),

	RESTORE_TABLE(ApiType.RESTORE, false),

	TAG_CREATE(ApiType.DOC, false),

	TAG_LIST(ApiType.DOC, true),

	TAG_UPDATE(ApiType.DOC, false),

	TRANSLATE_ADD_TM(ApiType.TRANSLATE, false),

	UNKNOWN,

	USER_CREATE(ApiType.USER, false),

	USER_GET(ApiType.USER, true),

	USER_LIST(ApiType.USER, true),

	USER_REMOVE(ApiType.USER, false),

	USER_ROLE_UPDATE(ApiType.USER, false),

	USER_UPDATE(ApiType.USER, false),

	DOC_TASK_LIST(ApiType.EVENT, true),

	DOC_TASK_STATUS_UPDATE(ApiType.EVENT, false),

	ACCESS_CONTROL_LIST(ApiType.EVENT, true);


	private ApiType apiType;

	private boolean get;

	/**
	 * Used by EMPTY and UNKNOWN. It leaves apiType null and get false.
	 */
	ActionType() {
	}

	ActionType(ApiType apiType, boolean get) {
		this.apiType = apiType;
		this.get = get;
	}

	/**
	 * 이 {@code ActionType}을 관리하는 {@code ApiType}을 수신합니다.
	 * @return 이 {@code ActionType}이 속한 {@code ApiType}
	 */
	final ApiType getApiType() {
		return apiType;
	}

	/**
	 * 이 {@code ActionType}이 조회({@code GET}) 동작인지 여부를 반환합니다.
	 * @return 조회 동작이면 {@code true}, 그렇지 않으면 {@code false}
	 */
	public final boolean isGet() {
		return get;
	}

	/**
	 * 이 {@code ActionType} 실행을 위해 데이터베이스 트랜잭션이 요구되는 경우 {@code true}, 그렇지 않으면 {@code false}.
	 * @return 이 {@code ActionType} 실행을 위한 데이터 트랜잭션 여부
	 */
	public final boolean transactionRequired() {
		if (get) {
			return false;
		}
		// DOC_COPY and TAG_CREATE are write actions that still run without a transaction.
		if (this == DOC_COPY || this == TAG_CREATE) {
			return false;
		}
		return true;
	}
}
