package com.zensario.api.domain;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DocumentTarget;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * API 호출 정보를 관리합니다.
 *
 */
public class Api extends Model {
	private static final long serialVersionUID = 3148603541871420757L;


	public static Api findById(String id) {
		return ModelQueries.findById(Api.class, id);
	}

	/**
	 * {@code Api} 데이터 호출 이름을 설정합니다.
	 * @param name Api 데이터 호출 이름
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * 이 {@code Api} 에서 사용되는 {@code ApiType} 을 수신합니다.
	 * @return 이 {@code Api}이 참조하는 {@code ApiType}
	 */
	public ApiType getType() {
		return type;
	}

	/**
	 * 이 {@code Api} 에서 사용되는 {@code ApiType} 을 설정합니다.
	 * @param type Api에서 사용될 {@code ApiType}
	 */
	public final void setType(ApiType type) {
		this.type = type;
	}

	/**
	 * 이 {@code Api} 을(를) 호출하는 데 사용된 시스템 보안 계정 사용자 ID를 수신합니다.
	 * @return 이 {@code Api}을(를) 호출한 사용자 ID
	 */
	public String getCaller() {
		return caller;
	}

	/**
	 * 이 {@code Api} 을(를) 호출하는 데 사용된 시스템 보안 계정 사용자 개체를 수신합니다.
	 * <p>호출자 ID가 없으면 생성자 ID를 사용합니다.</p>
	 * @return {@code Api}을(를) 호출하는 데 사용된 시스템 보안 계정 사용자 개체
	 */
	public User getCallUser() {
		// A blank caller falls back to the creator's id.
		String userId = StringUtils.isNotBlank(caller) ? caller : getCreator();
		// The caller is a user's id and the creator a userid; findUser takes either.
		return Users.findUser(userId);
	}

	/**
	 * 이 {@code Api} 을(를) 호출하는 데 사용될 시스템 보안 계정 사용자의 ID를 설정합니다.
	 * @param caller Api을(를) 호출하는 사용자 ID
	 */
	public final void setCaller(String caller) {
		this.caller = caller;
	}

	/**
	 * {@code Api} 설명 텍스트를 설정합니다.
	 * @param description Api 설명 텍스트
	 */
	public final void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 이 {@code Api} 의 {@code json}을 반환합니다.
	 * @return 이 {@code Api}의 {@code json}
	 */
	public JsonObject getJson() {
		if (json == null) {
			json = new JsonObject();
		}
		return json;
	}

	/**
	 * 이 {@code Api}의 {@code json}이 지정된 {@code key} 및 {@code value}를 포함하는지 여부를 반환합니다.
	 * @param key JSON {@code key}
	 * @param value JSON {@code value}
	 * @return JSON {@code key}, {@code value} 쌍이 있으면 {@code true}, 그렇지 않으면 {@code false}
	 */
	public final boolean containsJsonValue(String key, String value) {
		JsonObject json;
		JsonArray array;
		// A missing key, or a key whose value is not an array, counts as not contained.
		if ((array = (json = getJson()).getArray(key)) == null) {
			return false;
		}
		{
			for (JsonValue it : array.getItems()) {
				// Items are compared through their toString form.
				if (value.equals(it.toString())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * {@code key} 및 {@code value} 쌍으로 이 {@code Api}의 {@code json}을 기록합니다.
	 * <p>이 메서드는 동일한 {@code key}, {@code value} 쌍이 {@code json}에 이미 포함된 경우 쌍을 다시 기록하지 않습니다.
	 * </p>
	 * @param key JSON {@code key}
	 * @param value JSON {@code value}
	 */
	public final void addUniqueJsonValue(String key, String value) {
		JsonObject json;
		JsonArray array;
		// 이미 기록된 경우 다시 기록하지 마십시오.
		for (JsonValue it : (array = (json = getJson()).getOrCreateArray(key)).getItems()) {
			if (value.equals(it.toString())) {
				return;
			}
		}
		array.addString(value);
	}

	/**
	 * 지정된 {@code book}이 이 {@code Api}에 기록된 경우 {@code true}, 그렇지 않은 경우 {@code false}를 반환합니다.
	 * <p>인정되는 {@code book}에는 {@code book}의 ID와 일치하는 데이터가 포함되어 있거나 {@linkplain DocumentTarget#PUBLISHED 게시된 문서}가 포함되어 있어야 합니다.
	 * </p>
	 * @param book 책 유효성을 확인하기 위한 {@code Book}
	 * @return {@code book}이 이 {@code Api}에 기록된 경우 {@code true}, 그렇지 않은 경우 {@code false}
	 */
	public final boolean isBookAvailable(Book book) {
		return isDocAvailable(book.getId());
	}

	/**
	 * 지정된 {@code id}가 이 {@code Api} 에 기록된 문서 ID인 경우 {@code true}, 그렇지 않은 경우 {@code false} 을(를) 반환합니다.
	 * <p>문서 ID에는 문서 ID 또는 {@linkplain DocumentTarget#PUBLISHED 게시된 문서} 일치 데이터가 포함되어야 합니다.
	 * </p>
	 * @param id ID 데이터
	 * @return {@code id}가 이 {@code Api}에 기록된 문서 ID인 경우 {@code true}, 그렇지 않은 경우 {@code false}
	 */
	public final boolean isDocAvailable(String id) {
		boolean doc;
		// A book that is not listed directly is still available when the "published" marker is
		// listed and the book has a published entry.
		if (!(doc = containsJsonValue("doc", id)) && containsJsonValue("doc", DocumentTarget.PUBLISHED.toString())) {
			doc = PublishingLookup.findPrimaryByBookId(id) != null;
		}
		return doc;
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject json = new JsonObject();
		{
			final String id = getId();
			json.putString("id", id);
			json.putString("name", name);
			json.putEnum("type", type);
			json.putString("caller", caller);
			json.putString("description", description);
			json.putLong("createTime", getCreateTimeInMillis());
			json.putLong("updateTime", getUpdateTimeInMillis());
			// Only VIEW mode adds the URL, the caller object, client IPs, export flags and docs.
			if (mode == JsonMode.VIEW) {
				// URL 필드를 추가합니다.
				json.putString("url", AppUtils.toAbsoluteUrl("/r/api/" + id));

				// 호출 사용자 개체를 수신합니다.
				Model caller;
				if ((caller = getCallUser()) != null) {
					// In VIEW mode the caller id string is replaced by the user object when that
					// user exists.
					json.putValue("caller", caller.toJson(JsonMode.SIMPLE));
				}

				// clientIp 필드를 추가합니다.
				JsonArray array;
				// The stored key is "clientIp", but the output key is "clientIps", sorted as
				// strings.
				if ((array = getJson().getArray("clientIp")) != null) {
					// 오름차순으로 정렬합니다.
					List<String> list = new ArrayList<>();
					array.forEachString(list::add);
					Collections.sort(list);

					// JSON에 모두 다시 씁니다.
					json.putArray("clientIps", array2 -> {
						list.forEach(array2::addString);
					});
				}

				if (type == ApiType.BUILD_DOC) {
					json.putObject("export", object -> {
						if (containsJsonValue("type", "pdf")) {
							object.putBoolean("pdf", true);
						}
						if (containsJsonValue("type", "html")) {
							object.putBoolean("html", true);
						}
					});
				}
				if (type == ApiType.DOC || type == ApiType.BUILD_DOC) {
					json.putArray("docs", array2 -> {
						array2.addObject(object -> {
							// The published entry always comes first. It is followed by the listed
							// books in title order.
							object.putEnum("id", DocumentTarget.PUBLISHED);
							object.putString("title", I18n.translate("label.document_target_published"));
							object.putBoolean("on", isDocAvailable(DocumentTarget.PUBLISHED.toString()));
						});
						{
							JsonArray docs;
							if ((docs = getJson().getArray("doc")) != null) {
								{
									Set<String> ids = new HashSet<>();
									docs.forEachString(it -> {
										// The published marker is kept out of the id set so it is
										// not queried as a book id.
										if (!DocumentTarget.PUBLISHED.toString().equals(it)) {
											ids.add(it);
										}
									});
									// The query is skipped when no real book ids are listed.
									if (!ids.isEmpty()) {
										ModelQueries.forEach(Book.class, condition -> {
											condition.addInValues("R_ID", ids);
										}, OrderBy.asc("R_TITLE"), book -> {
											array2.addObject(object -> {
												object.putString("id", book.getId());
												object.putString("title", book.formatTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.REMOVE_MD}));
												object.putBoolean("on", true);
											});
										});
									}
								}
							}
						}
					});
				}
			}
		}
		return json;
	}

	/**
	 * Api 데이터 호출 이름
	 */
	private String name;


	/**
	 * Api 데이터 호출 유형
	 * @see ApiType
	 */
	private ApiType type;

	/**
	 * 호출자 ID
	 */
	private String caller;

	/**
	 * Api 설명 텍스트
	 */
	private String description;

	/**
	 * JSON 필드
	 */
	private JsonObject json;
}
