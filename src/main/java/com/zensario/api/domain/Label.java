/*
 * Label is a persisted model that keeps its name, description and a count in fields. Its color and
 * public flag live in the inherited config storage. It also holds a thread-safe set of target ids.
 * toJson builds a compact object, and adds more fields in PAGE mode. toHtml renders the label as a
 * ui-label element with an icon and a bold name.
 */
package com.zensario.api.domain;

import com.zensario.base.domain.Users;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.color.ColorRegistry;
import com.zensario.color.ColorType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class Label extends Model {

	private static final long serialVersionUID = 5934479734579412925L;

	private String name;
	private String description;
	private int count;

	/**
	 * A concurrent key set, so target ids can be added, removed or checked from several threads
	 * without outside locking. getTargets hands out this live set rather than a copy.
	 */
	private final Set<String> targets = ConcurrentHashMap.newKeySet();

	public Label() {
	}

	public String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	/**
	 * A missing or unrecognised color name falls back to BLACK.
	 */
	public ColorType getColor() {
		return ColorType.get(getConfigString("color", null), ColorType.BLACK);
	}

	public final void setColor(String color) {
		setConfig("color", color);
	}

	public boolean isPublic() {
		return getConfigBoolean("is_public", false);
	}

	/**
	 * false is stored by removing the key (null) rather than writing false, and isPublic then
	 * reads the default, false.
	 */
	public final void setPublic(boolean isPublic) {
		if (isPublic) {
			setConfig("is_public", true);
		} else {
			setConfig("is_public", null);
		}
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public Set<String> getTargets() {
		return targets;
	}

	public final boolean hasTarget(String id) {
		return targets.contains(id);
	}

	public final void addTarget(String targetId) {
		targets.add(targetId);
	}

	public final void removeTarget(String targetId) {
		targets.remove(targetId);
	}

	/**
	 * Optional values are left out rather than written empty: description only when it is not
	 * blank, and count only when it is above 1, so counts of 0 and 1 are omitted. colorValue is
	 * the shade 400 of the color's scheme.
	 */
	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject json = new JsonObject();
		json.putString("id", getId());
		json.putString("name", name);
		if (StringUtils.isNotBlank(description)) {
			json.putString("description", description);
		}
		json.putBoolean("isPublic", isPublic());
		ColorType color = getColor();
		if (color != null) {
			json.putEnum("color", color);
			json.putString("colorValue", ColorRegistry.getScheme(color).getShade(400));
		}
		json.putString("icon", getIconOrDefault("tag"));
		if (count > 1) {
			json.putInt("count", count);
		}
		// Only PAGE mode adds the creator's display name and the create and update times in
		// milliseconds.
		if (mode == JsonMode.PAGE) {
			json.putString("creator", Users.getDisplayName(getCreator()));
			json.putLong("createTime", getCreateTimeInMillis());
			json.putLong("updateTime", getUpdateTimeInMillis());
		}
		return json;
	}

	/**
	 * The icon defaults to "tag", and the label color becomes the inline style. The name goes
	 * through appendHtml, while the icon goes through appendText.
	 */
	public final String toHtml() {
		XmlWriter writer = new XmlWriter();

		writer.openTag("ui-label", "class", null, "data-id", getId(), "style", getColor().toCss());
		writer.openTag("ui-icon").appendText(getIconOrDefault("tag")).openTag("/ui-icon");
		writer.openTag("b");
		writer.appendHtml(name);
		writer.openTag("/b");
		writer.openTag("/ui-label");
		return writer.toString();
	}
}
