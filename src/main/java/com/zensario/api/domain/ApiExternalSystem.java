/*
 * Synchronizes chapter elements with an HTTP JSON service whose URLs come from the external
 * system's properties. The item list from one URL feeds the settings choice. Each chosen item is
 * fetched from a second URL, and its "elements" array is parsed into ChapterElement objects
 * stamped with system, item and element ids. A later refresh groups stored elements by item id,
 * refetches each item once, matches elements by element id and copies changed fields back onto the
 * stored elements.
 */
package com.zensario.api.domain;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.StyleConfigs;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class ApiExternalSystem extends ChapterElementSync {

	public ApiExternalSystem(ExternalSystem external, Locale locale) {
		super(external, locale);
	}

	@Override
	public final Map<String, String> getSettings() {
		Map<String, String> map = new LinkedHashMap<>();

		// Keys are item ids and values are display names; LinkedHashMap keeps the service's item
		// order.
		JsonObject result = newConnection(system.getProperty("api_item_url")).toJson();
		result.forEachObject("items", json -> {
			String actid = json.getString("id");
			String name = json.getString("name");
			if (StringUtils.isBlank(name)) {
				name = actid;
			}
			map.put(actid, name);
		});

		return map;
	}

	public final JsonObject fetchElement(String item) {
		String url = system.getProperty("api_element_url");
		// One HTTP request per call, with the item id appended as the only query parameter.
		return newConnection(url + "?item=" + item).toJson();
	}

	@Override
	protected final List<ChapterElement> fetchElementsByIds(String... itemIds) {
		List<ChapterElement> elements = new ArrayList<>();

		for (String itemId : itemIds) {
			JsonObject result = fetchElement(itemId);
			// Entries that parseElement rejects are dropped silently, so the list can be shorter
			// than the response.
			result.forEachObject("elements", json -> {
				ChapterElement element;
				if ((element = parseElement(itemId, json)) != null) {
					elements.add(element);
				}
			});
		}

		return elements;
	}

	private ChapterElement parseElement(String itemId, JsonObject json) {
		String elementIdText = json.getString("id");
		if (StringUtils.isBlank(elementIdText)) {
			return null;
		}

		String typeText = json.getString("type");
		if (StringUtils.isBlank(typeText)) {
			return null;
		}
		StyleType type;
		try {
			// An unknown type name makes valueOf throw, which turns into a skipped element.
			type = StyleType.valueOf(typeText.toUpperCase());
		} catch (Exception e) {
			return null;
		}
		if (!type.supportExternalSystem()) {
			return null;
		}

		String content = json.getString("content");
		// Blank content is accepted only for types that do not require content.
		if (StringUtils.isBlank(content) && type.contentRequired()) {
			return null;
		}

		ChapterElement element = new ChapterElement();
		element.setStyleType(type);
		element.setContent(content);

		JsonObject options;
		if ((options = json.getObject("option")) != null) {
			// For example, "50%" becomes tableLayout "user" with tableLayoutSetting "50%", while
			// "auto", "fixed" and "user" pass unchanged. The options object is changed in place
			// before it is imported.
			if (options.hasKey("tableLayout")) {
				String tableLayout = options.getString("tableLayout");
				// any other layout value is kept as a user setting
				if (!"auto".equals(tableLayout) && !"fixed".equals(tableLayout) && !"user".equals(tableLayout)) {
					options.putString("tableLayout", "user");
					options.putString("tableLayoutSetting", tableLayout);
				}
			}
			StyleConfigs configs = new StyleConfigs();
			configs.importStyleConfig(element, options);
		}

		// These three config keys are what fetchElements later uses to group stored elements and
		// match them with fresh ones.
		element.setConfig(
			"es_id", system.getSysid(),
			"es_item_id", itemId,
			"es_element_id", elementIdText);

		return element;
	}

	@Override
	protected final List<ChapterElement> fetchElements(List<ChapterElement> elements) {
		AtomicInteger sourceCount = new AtomicInteger();
		Map<String, List<ChapterElement>> sourceMap = new HashMap<>();
		// Elements lacking es_item_id are not synced and never appear in the result.
		elements.forEach(element -> {
			String itemId;
			if (StringUtils.isNotBlank(itemId = element.getConfigString("es_item_id", null))) {
				List<ChapterElement> source = sourceMap.computeIfAbsent(itemId, k -> new ArrayList<>());
				source.add(element);
				sourceCount.incrementAndGet();
			}
		});

		List<ChapterElement> list = new ArrayList<>();

		for (Map.Entry<String, List<ChapterElement>> entry : sourceMap.entrySet()) {
			String itemId = entry.getKey();
			Map<String, ChapterElement> updatesMap = new HashMap<>();
			// If the service returns two elements with the same id, the later one wins.
			fetchElementsByIds(itemId).forEach(updateElement ->
				updatesMap.put(updateElement.getConfigString("es_element_id", null), updateElement));

			List<ChapterElement> sources = entry.getValue();
			for (ChapterElement source : sources) {
				ChapterElement updateElement = updatesMap.get(source.getConfigString("es_element_id", null));
				// A stored element that is no longer present upstream is left as it is.
				if (updateElement == null) {
					continue;
				}
				// The comparison is case-sensitive. The result holds only elements where at least
				// one of these four fields changed, and all four are then copied.
				boolean updateFlag = source.getStyleType() != updateElement.getStyleType()
					|| !Strings.CS.equals(source.getContent(), updateElement.getContent())
					|| !Strings.CS.equals(source.getAlias(), updateElement.getAlias())
					|| !Strings.CS.equals(source.getConfigValue(), updateElement.getConfigValue());
				if (updateFlag) {
					source.setStyleType(updateElement.getStyleType());
					source.setContent(updateElement.getContent());
					source.setAlias(updateElement.getAlias());
					source.setConfigValue(updateElement.getConfigValue());
					list.add(source);
				}
			}
		}

		return list;
	}

	private static HttpRequest newConnection(String input) {
		return new HttpRequest(input);
	}

}
