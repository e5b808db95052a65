package com.zensario.api.controller;

import com.zensario.ErrorType;
import com.zensario.api.domain.ApiExternalSystem;
import com.zensario.api.domain.ExternalSystem;
import com.zensario.api.domain.ExternalSystemType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;

import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Admin screens for listing, viewing, creating, editing, testing and removing external systems.
 * Every entry point requires the ADMIN role.
 */
public class ExternalSystemManagerController extends BaseController {

	private static final Logger LOGGER = Logger.getLogger(ExternalSystemManagerController.class.getName());

	/**
	 * 외부 시스템 관리 페이지를 생성합니다.
	 * @return 외부 시스템 관리 페이지
	 */
	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		// 외부 시스템 목록을 수신합니다.
		JsonArray json = new JsonArray();
		{
			// Uses the SIMPLE form of each system, so the list page gets only the summary fields.
			ExternalSystem.listAll().forEach(externalSystem -> {
				json.addValue(externalSystem.toJson(JsonMode.SIMPLE));
			});
		}

		return new ViewResult("ExternalSystems", json);
	}

	/**
	 * {@code sysid}에 대한 외부 시스템 보기 페이지를 생성합니다.
	 * @param sysid 외부 시스템 식별자
	 * @return 외부 시스템 보기 페이지
	 */
	@AccessControl2(roles = Role.ADMIN)
	public ViewResult view(String sysid) {
		ExternalSystem externalSystem;
		// An unknown sysid produces a 404 rather than an empty page.
		if ((externalSystem = ExternalSystem.findBySysid(sysid)) == null) {
			throw ErrorType.ERROR_404.newException();
		}

		JsonObject json = new JsonObject();
		json.putEnum("type", externalSystem.getType());
		{
			json.putValue("system", externalSystem.toJson(JsonMode.VIEW));
		}

		return new ViewResult("ExternalSystem", json);
	}

	/**
	 * 새로운 외부 시스템을 생성하는 페이지를 생성합니다.
	 * @param type 외부 시스템 타입
	 * @return 외부 시스템 양식 페이지
	 */
	@AccessControl2(roles = Role.ADMIN)
	public ViewResult create(String type) {
		JsonObject json = new JsonObject();
		// The raw type text is passed to the form as is. It is only checked against
		// ExternalSystemType when save parses it.
		json.putString("type", type);

		return new ViewResult("ExternalSystemForm", json);
	}

	/**
	 * {@code sysid}에 대한 외부 시스템 수정 페이지를 생성합니다.
	 * @param sysid 외부 시스템 식별자
	 * @return 외부 시스템 양식 페이지
	 */
	@AccessControl2(roles = Role.ADMIN)
	public ViewResult update(String sysid) {
		ExternalSystem externalSystem;
		if ((externalSystem = ExternalSystem.findBySysid(sysid)) == null) {
			throw ErrorType.ERROR_404.newException();
		}

		JsonObject json = new JsonObject();
		json.putEnum("type", externalSystem.getType());
		{
			json.putValue("system", externalSystem.toJson(JsonMode.FORM));
		}

		return new ViewResult("ExternalSystemForm", json);
	}

	/**
	 * 외부 시스템을 저장합니다.
	 * @param json 외부 시스템 정보가 담긴 요청 본문
	 * @return 생성 및 수정된 외부 시스템의 Json 개체
	 */
	@Transactional
	@AccessControl2(roles = Role.ADMIN)
	public JsonObject save(JsonObject json) {
		ExternalSystem externalSystem;

		String id = json.getString("id");
		// A blank id starts a new, unsaved ExternalSystem. A non-blank id is looked up by sysid,
		// so the id sent by the form must be the sysid.
		boolean created = !(externalSystem = StringUtils.isNotBlank(id) ? ExternalSystem.findBySysid(id) : new ExternalSystem()).isPersistent();
		// Type and sysid are set only when the system is first created, and stay fixed on later
		// saves.
		if (created) {
			externalSystem.setType(ExternalSystemType.valueOf(json.getString("type")));
			externalSystem.setSysid(json.getString("sysid"));
			// Uniqueness is checked after the sysid is set, because isUnique looks at the current
			// sysid.
			if (!externalSystem.isUnique()) {
				throw ErrorType.IS_NOT_UNIQUE_SYSID.newException();
			}
		}
		{
			externalSystem.setName(json.getString("name"));
			externalSystem.setDescription(json.getString("description"));
			// The settings hold either DB connection fields or API URL fields, depending on the
			// type. Nothing from the other branch is written.
			externalSystem.setJson(settings -> {
				if (externalSystem.getType() == ExternalSystemType.DB) {
					for (String it : new String[]{"jdbc_url", "jdbc_user", "jdbc_password"}) {
						settings.putString(it, json.getString(it));
					}
					{
						String jdbcProperties;
						if (StringUtils.isNotBlank(jdbcProperties = json.getString("jdbc_properties"))) {
							settings.putArray("jdbc_properties", array -> {
								// Each line is read as name=value, and lines with no '=' or a
								// leading '=' are dropped. For example, "ssl = true" gives name
								// "ssl" and value "true". A trailing "\r" from CRLF input is
								// removed by trim.
								for (String line : jdbcProperties.split("\n")) {
									int delimiter;
									if ((delimiter = line.indexOf("=")) > 0) {
										array.addObject(object -> {
											object.putString("name", line.substring(0, delimiter).trim());
											object.putString("value", line.substring(delimiter + 1).trim());
										});
									}
								}
							});
						}
					}
					return;
				}

				for (String it : new String[]{"api_item_url", "api_element_url"}) {
					settings.putString(it, json.getString(it));
				}
			});

			externalSystem.save();
		}

		// Access is granted only after save, so the new system has a persisted id when the creator
		// becomes its ES_ACCESSOR.
		if (created) {
			AccessControlHelper.grant(AccessControlType.ES_ACCESSOR, externalSystem, currentUser());
		}
		return externalSystem.toJson(JsonMode.FORM);
	}

	/**
	 * 외부 시스템 {@code sysid}에 대한 테스트를 실행하고 결과를 수신합니다.
	 * @param sysid 외부 시스템 식별자
	 * @return 테스트 결과
	 */
	@AccessControl2(roles = Role.ADMIN)
	public JsonArray test(String sysid) {
		ExternalSystem externalSystem;
		if ((externalSystem = ExternalSystem.findBySysid(sysid)) == null) {
			throw ErrorType.ERROR_404.newException();
		}

		JsonArray json = new JsonArray();
		{
			// The locale is fixed to Korean for tests and does not follow the current user.
			Locale locale = Locale.KOREA;

			externalSystem.createHandler(locale).getSettings().forEach((id, name) -> {
				json.addValue(new JsonObject("id", id, "name", name));
			});
		}

		return json;
	}

	/**
	 * 외부 시스템 {@code sysid}에 대한 {@code elementId}의 데이터를 수신합니다.
	 * @param sysid 외부 시스템 식별자
	 * @param elementId API 요소 ID
	 * @return {@code elementId}의 데이터
	 */
	@AccessControl2(roles = Role.ADMIN)
	public JsonObject testItem(String sysid, String elementId) {
		ExternalSystem externalSystem;
		if ((externalSystem = ExternalSystem.findBySysid(sysid)) == null) {
			throw ErrorType.ERROR_404.newException();
		}

		// Only API systems can fetch a single element. Other types get a 400 before the handler is
		// cast.
		if (externalSystem.getType() != ExternalSystemType.API) {
			throw ErrorType.ERROR_400.newException();
		}
		{
			Locale locale = Locale.KOREA;

			ApiExternalSystem externalSystemHandler = (ApiExternalSystem)externalSystem.createHandler(locale);
			return externalSystemHandler.fetchElement(elementId);
		}
	}

	/**
	 * 외부 시스템 {@code sysid}을(를) 제거합니다.
	 * <p>
	 * 이 메서드는 트랜잭션 모드에서 동작합니다.<br>
	 * 제거 후 "{@code sysid}_removed_by_{@code 사용자}" 텍스트를 로그에 기록합니다.
	 * </p>
	 * @param sysid 외부 시스템 식별자
	 */
	@Transactional
	@AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
	public void remove(String sysid) {
		ExternalSystem externalSystem = ExternalSystem.findBySysid(sysid);
		externalSystem.delete();

		// The sysid is read after delete, from the object already in memory.
		LOGGER.info(externalSystem.getSysid() + "_removed_by_" + currentUser());
	}
}
