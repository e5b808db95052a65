package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.event.EventType;
import com.zensario.color.ColorRegistry;
import com.zensario.color.ColorScheme;
import com.zensario.color.ColorSystem;
import com.zensario.color.ColorType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;

import java.util.stream.IntStream;

/**
 * Color scheme management controller for administrative color customization.
 *
 * <p>This controller provides administrative endpoints for viewing and customizing
 * color schemes.</p>
 */
public class ColorController extends BaseController {

  /**
   * Load color preview page for administrators.
   *
   * <p>Generates a preview display showing all available color types
   * with their current color values and shade variations.</p>
   *
   * @return ViewResult containing color preview data
   */
  @AccessControl2(roles = Role.ADMIN)
  public ViewResult load() {
    JsonArray jsons = new JsonArray();
    for (ColorType type : ColorType.values()) {
      jsons.addObject(json -> {
        ColorScheme scheme = ColorRegistry.getScheme(type);
        json.putString("name", type.getName());
        json.putEnum("type", type);
        json.putString("fontColor", scheme.getTextColor());
        // IntStream.range(1, 10) yields 1 to 9, giving shade keys "100" to "900". Each shade also
        // gets an "_"-prefixed key for its fallback value, for example "_500".
        IntStream.range(1, 10)
          .forEach(i -> {
            String key = Integer.toString(i * 100);
            json.putString(key, scheme.getShade(i * 100));
            json.putString("_" + key, scheme.getFallback(i * 100));
          });
      });
    }
    return new ViewResult("Colors", jsons);
  }

  /**
   * Get color schemes for current color system.
   * <p>Returns a JSON array of color schemes filtered by the active color system.</p>
   * <p>This endpoint does not require administrator privileges.</p>
   *
   * @return JsonArray containing color schemes for current color system
   */
  public JsonArray get() {
    // An unrecognised COLOR_SYSTEM value makes valueOf throw, so this endpoint fails until the
    // preference is valid.
    ColorSystem currentSystem = ColorSystem.valueOf(Preference.COLOR_SYSTEM.getValue());
    return JsonConverter.buildArray(array -> {
      for (ColorType type : ColorType.values()) {
        if (type.support(currentSystem)) {
          array.addObject(json -> {
            json.putString("id", type.toString());
            json.putString("name", type.getName());
            ColorScheme scheme = ColorRegistry.getScheme(type);
            // Only shade 500 is returned as the representative color of each type.
            json.putString("color", scheme.getShade(500));
            json.putString("fontColor", scheme.getTextColor());
          });
        }
      }
    });
  }

  /**
   * Get all available color types.
   * <p>This endpoint does not require administrator privileges.</p>
   *
   * @return JsonObject containing all available color types
   */
  @AccessControl2(allowAnonymous = true)
  public JsonObject all() {
    // This list is open to anonymous users. The other endpoints either require ADMIN or carry no
    // annotation at all.
    return ColorType.all();
  }

  /**
   * Update color value for a specific color scheme.
   *
   * @param parameters request parameters containing:
   *                   - type: The color type to update
   *                   - key: The key of the color value
   *                   - color: The new color value
   */
  @AccessControl2(roles = Role.ADMIN)
  public void update(JsonObject parameters) {
    ColorScheme scheme = ColorRegistry.getScheme(parameters.getString("type"));
    String key = parameters.getString("key");
    String color = parameters.getString("color");
    // The in-memory scheme is updated first, because isCustomized(key) is evaluated against the
    // value just set.
    scheme.setValue(key, color);
    // Only values that differ from the default are persisted. A value set back to the default has
    // its stored override removed.
    if (scheme.isCustomized(key)) {
      JsonObject colors = Preference.COLORS.getJsonObject();
      if (colors.hasColor(scheme.getType())) {
        colors.getObject(scheme.getType())
          .putString(key, color);
      } else {
        // The first override for a type creates that type's object, keyed by the type's
        // toString().
        colors.putObject(scheme.getType().toString(), json -> json.putString(key, color));
      }
      Preference.COLORS.setJsonObject(colors);
    } else {
      JsonObject colors = Preference.COLORS.getJsonObject();
      if (colors.hasColor(scheme.getType())) {
        colors.getObject(scheme.getType())
          .remove(key);
        // The preference is rewritten only when this type had stored overrides. Otherwise there is
        // nothing to remove.
        Preference.COLORS.setJsonObject(colors);
      }
    }
    // Both branches broadcast, so every node reloads the colors even when nothing was persisted.
    ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
  }
}
