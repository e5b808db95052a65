/*
 * Persists a user-defined style whose type is encoded in its key. create builds a key with an "r_"
 * prefix and a tag suffix for the style type, and getType later reads the type back from that
 * suffix and caches it. The is* checks, getInnerTag and getDisplayName all go through getType.
 * findByKey looks up a stored entry by key, and toJson serializes the fields together with the
 * resolved type.
 */
package com.zensario.theme;

import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;

import java.util.List;

public class UserStyleType extends Model {

	private static final long serialVersionUID = -9142027665844214918L;

	private String key;
	
	private String name;
	
	private StyleType type;
	
	/**
	 * The key is lowercased and gets its prefix and suffix only when they are missing: ("Note",
	 * ADMONITION) gives "r_note_div". The type itself is not stored, and other types get no
	 * suffix, so getType can only recover one of the six handled here.
	 */
	public static UserStyleType create(String baseKey, String displayName, StyleType type) {
		String key = baseKey.toLowerCase();
		if(!key.startsWith("r_")) {
			key = "r_" + key;
		}
		
		if(type == StyleType.NORMAL) {
			if( !key.endsWith("_p") ) {
				key = key + "_p";
			}
		} else if(type == StyleType.CODE) {
			if( !key.endsWith("_pre") ) {
				key = key + "_pre";
			}
		} else if(type == StyleType.ADMONITION) {
			if( !key.endsWith("_div")) {
				key = key + "_div";
			}
		} else if(type == StyleType.DEFINITION_LIST) {
			if( !key.endsWith("_dl")) {
				key = key + "_dl";
			}
		} else if(type == StyleType.TABLE) {
			if( !key.endsWith("_table") ) {
				key = key + "_table";
			}
		} else if(type == StyleType.CHARACTER) {
			if( !key.endsWith("_span") ) {
				key = key + "_span";
			}
		}
		
		return new UserStyleType(key, displayName);
	}
	
	public static UserStyleType findByKey(String key) {
		Condition condition = new Condition();
		condition.addEqual("KEY", key);
		// When several rows share the key, the first row in query order is returned; no match
		// gives null.
		List<UserStyleType> types = ModelQueries.findAll(UserStyleType.class, condition);
		if(types.isEmpty()) 
			return null;
		
		return types.get(0);
	}
	
	public UserStyleType() {}
	private UserStyleType(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public final String getNameAs(TextMode mode) {
		return mode.get(this.name);
	}
	
	public final void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		// For name "Note" and key "r_note_div" this gives "Note(r_note_div/" plus the translation
		// of "label.admonition" and ")"; table and character styles get no label part.
		String displayName = TextMode.HTML.get(this.name) + "(" + this.key;
		
		StyleType type = getType();
		if(type != StyleType.TABLE && type != StyleType.CHARACTER) {
			displayName += "/" + I18n.translate("label." + type.toString().toLowerCase());
		} 
		
		return displayName + ")";
	}

	/**
	 * Suffixes are tested in a fixed order and the first match is cached in type. A key with none
	 * of them leaves type null, so it is tested again on each call.
	 */
	public StyleType getType() {
		if(type == null) {
			if(key.endsWith("_p")) return (type = StyleType.NORMAL);
			if(key.endsWith("_pre")) return (type = StyleType.CODE);
			if(key.endsWith("_div")) return (type = StyleType.ADMONITION);
			if(key.endsWith("_dl")) return (type = StyleType.DEFINITION_LIST);
			if(key.endsWith("_table")) return (type = StyleType.TABLE);
			if(key.endsWith("_span")) return (type = StyleType.CHARACTER);
		}
		return type;
	}
	
	/**
	 * True only for code and admonition styles.
	 */
	public final boolean isCodeOrAdmonition() {
		StyleType type = getType();
		if(type == StyleType.CODE || type == StyleType.ADMONITION) 
			return true;
		
		return false;
	}
	
	/**
	 * Any type other than code, including an unknown type, gets "div".
	 */
	public String getInnerTag() {
		if(getType() == StyleType.CODE) return "pre";
		return "div";
	}
	
	public boolean isNormal() {
		return (getType() == StyleType.NORMAL);
	}
	
	public boolean isDefinitionList() {
		return (getType() == StyleType.DEFINITION_LIST);
	}
	
	public boolean isCharacter() {
		return (getType() == StyleType.CHARACTER);
	}
	
	public boolean isTable() {
		return (getType() == StyleType.TABLE);
	}

	@Override
	public JsonObject toJson(JsonMode jsonMode) {
		JsonObject userStyleType = new JsonObject();
		userStyleType.putString("id", this.getId());
		userStyleType.putString("key", this.key);
		userStyleType.putString("name", this.name);
		userStyleType.putString("type",this.getType().getName());
		userStyleType.putString("creator", Users.getDisplayName(this.getCreator()));
		userStyleType.putLong("createTime", this.getCreateTimeInMillis());
		userStyleType.putLong("updateTime",this.getUpdateTimeInMillis());
		return userStyleType;
	}

}
