package com.zensario.json;

import com.zensario.model.Model;
import com.zensario.model.TableName;

import java.util.Locale;

/**
 * Entity for "JSON" table.
 *
 */
@TableName(tableName = "JSON")
public class JsonOption extends Model {

  private static final long serialVersionUID = 7035134999107732861L;

  private String key;

  private String name;

  private String value;

  /**
   * Written through putLocale so the JSON layer decides how a locale is rendered.
   */
  private Locale locale;

  /**
   * Setter.
   *
   * @param key
   *          the key to set
   */
  final public void setKey(final String key) {
    this.key = key;
  }

  /**
   * Getter.
   *
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Setter.
   *
   * @param name
   *          the name to set
   */
  final public void setName(final String name) {
    this.name = name;
  }

  /**
   * Getter.
   *
   * @return the value
   */
  public String getValue() {
    return value;
  }

  /**
   * Setter.
   *
   * @param value
   *          the value to set
   */
  final public void setValue(final String value) {
    this.value = value;
  }

  /**
   * Getter.
   *
   * @return the locale
   */
  public Locale getLocale() {
    return locale;
  }

  /**
   * Setter.
   *
   * @param locale
   *          the locale to set
   */
  final public void setLocale(final Locale locale) {
    this.locale = locale;
  }

  /**
   * Serializes all four fields regardless of mode; the key has no getter, so this is the only
   * place it leaves the object.
   */
  @Override
  public JsonObject toJson(final JsonMode mode) {
    JsonObject json = new JsonObject();
    json.putString("key", key);
    json.putString("name", name);
    json.putString("value", value);
    json.putLocale("locale", locale);
    return json;
  }

}
