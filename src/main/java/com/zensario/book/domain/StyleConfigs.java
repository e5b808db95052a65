/*
 * Turns style settings sent as JSON for one chapter element into entries in that element's config,
 * using two predicates that decide which style types accept margin and step-indent settings.
 * importStyleConfig first removes every key it manages, then writes back only values that differ
 * from their defaults, so an omitted or default setting leaves no entry. Most settings belong to
 * one style type each, chosen by an else-if chain on the element's style; export exclusion and the
 * alias apply to every style, and margin and step indent to those the predicates allow.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.code.Language;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.theme.StyleType;

import org.apache.commons.lang3.StringUtils;

/**
 * 요소 속성정보 설정상태를 외부 Json을 통해서 전달받았을때, Chapter의 설정 확인.
 */
public final class StyleConfigs {

	public static boolean isStyleSupported(StyleType styleType) {
		// With element styles switched off in preferences, no type accepts a margin.
		if (Preference.SUPPORT_ELEMENT_STYLE.isFalse()) return false;
		return (styleType == StyleType.CODE 
				|| styleType == StyleType.COMMAND
				|| styleType == StyleType.ORDERED_LIST 
				|| styleType == StyleType.UNORDERED_LIST
				|| styleType.isAdmonition()
				|| styleType == StyleType.IMAGE
				|| styleType == StyleType.TABLE) ? true : false;
	}
	
	public static boolean isBlockStyleSupported(StyleType styleType) {
		// Unlike isStyleSupported, this check does not depend on a preference.
		return (styleType == StyleType.NORMAL  
				|| styleType == StyleType.HEADLINE
				|| styleType == StyleType.CODE
				|| styleType == StyleType.COMMAND
				|| styleType == StyleType.PRE
				|| styleType == StyleType.BLOCKQUOTE
				|| styleType == StyleType.EPIGRAPH
				|| styleType == StyleType.ORDERED_LIST
				|| styleType == StyleType.UNORDERED_LIST
				|| styleType == StyleType.DEFINITION_LIST
				|| styleType == StyleType.CALLOUT_LIST
				|| styleType.isAdmonition()
				|| styleType == StyleType.IMAGE
				|| styleType == StyleType.TABLE) ? true : false;
	}
	
	/**
	 * 요소 style에 따라서 config정보를 설정.
	 */
	public static void importStyleConfig(ChapterElement css, JsonObject jsonObj) {
		StyleType styleType = css.getStyleType();
		JsonObject config = css.getConfigObject();
		
		// 기존 속성정보 설정 삭제.
		for (String key : new String[] {"export_exclude", "section_view", "exclude_from_numbering", "code_numbering", "startNumber", 
				"layout", "table_layout", "table_layout_setting", "image_float", "prevent_image_resize", "alt", 
				"code_language", "renumbered", "css_margin_top", "ignore_step_indent", "trim_parent_prefix"}) {
			// Clearing first makes the JSON decide everything: a setting absent from it is dropped
			// rather than kept from an earlier import.
			config.remove(key);			
		}
		
		// Export할 경우 제외설정.
		if (jsonObj.hasKey("exportExclude")) {
			JsonValue jsonValue = jsonObj.getValue("exportExclude");
			// An array is joined with commas, so ["pdf", "epub"] becomes "pdf,epub"; an empty
			// array stores nothing, and a non-array value is stored as a string.
			if (jsonValue instanceof JsonArray) {
				String[] formats = JsonConverter.toStringArray(jsonObj.getArray("exportExclude"));
				if (formats.length > 0) {
					config.putString("export_exclude", StringUtils.join(formats, ","));
				}
			} else {
				config.putString("export_exclude", jsonObj.getString("exportExclude"));
			}
		}
		
		// CSS Margin
		if (isStyleSupported(styleType) && jsonObj.hasKey("marginTop")) {
			config.putString("css_margin_top", jsonObj.getString("marginTop"));
		}
		
		// 단계 들여쓰기 무시 설정.
		if (isBlockStyleSupported(styleType) && jsonObj.isTrue("ignoreStepIndent")) {
			config.putBoolean("ignore_step_indent", true);
		}
		
		// TABLE also takes a code language; C++ and C# are mapped to the names of the Language
		// constants, and other values are stored as given.
		if (styleType == StyleType.CODE || styleType == StyleType.TABLE) {
			if (jsonObj.hasKey("codeLanguage")) {
				String codeLang = jsonObj.getString("codeLanguage");
				if (StringUtils.isNotBlank(codeLang)) {
					if ("C++".equals(codeLang)) codeLang = Language.C_PLUS_PLUS.toString();
					else if ("C#".equals(codeLang)) codeLang = Language.C_SHARP.toString();
					config.putString("code_language", codeLang);
				}
			}
		}
		
		if (styleType == StyleType.HEADING1) {
			String sectionView = jsonObj.getString("sectionView");
			// NONE is the default choice and leaves no entry.
			if (!"NONE".equals(sectionView)) config.putString("section_view", sectionView);
			if (jsonObj.isTrue("excludeFromNumbering")) {
				config.putBoolean("exclude_from_numbering", true);
			}
		} else if (styleType == StyleType.CODE) {
			boolean number = jsonObj.isTrue("codeNumbering");
			// Numbering is on by default, so only false is stored; likewise startNumber is stored
			// only when it is not 1, so 5 is stored as 5.
			if (number == false) config.putBoolean("code_numbering", false);

			int startNumber = jsonObj.getInt("startNumber");
			if (startNumber != 1) {
				config.putInt("startNumber", startNumber);
			}
		} else if (styleType == StyleType.DEFINITION_LIST) {
			String layout = jsonObj.getString("dlLayout");
			if (!"NONE".equals(layout)) config.putString("layout", layout);
		} else if (styleType == StyleType.TABLE) {
			String layout = jsonObj.getString("tableLayout");
			// fixed is the default layout and stores nothing; a user layout also keeps its custom
			// setting string.
			if (!"fixed".equals(layout)) {
				config.putString("table_layout", layout);
				if ("user".equals(layout)) {
					config.putString("table_layout_setting", jsonObj.getString("tableLayoutSetting"));
				}
			}
			
		} else if (styleType == StyleType.IMAGE) {
			String imageFloat = jsonObj.getString("imageFloat");
			if (!"none".equals(imageFloat)) config.putString("image_float", imageFloat);
			if (jsonObj.isTrue("preventImageResize")) {
				config.putBoolean("prevent_image_resize", true);
			}
			// Alternative
			String alt = ChapterElementHelper.stripHtmlCaption(jsonObj.getString("alt"));
			if (StringUtils.isNotBlank(alt)) config.putString("alt", alt);
		} else if (styleType == StyleType.ORDERED_LIST || styleType == StyleType.STEP1) {
			if (jsonObj.isTrue("renumbered")) {
				config.putBoolean("renumbered", true);
			}
		}
		
		// Every heading style except HEADING5 may trim the parent prefix.
		if (styleType != StyleType.HEADING5 && styleType.isHeading() && jsonObj.isTrue("trimParentPrefix")) {
			config.putBoolean("trim_parent_prefix", true);
		}
		
		// The edited object is set back on the element, and the alias is replaced on every import.
		css.setConfigObject(config);
		css.setAlias(jsonObj.getString("alias"));
	}
}
