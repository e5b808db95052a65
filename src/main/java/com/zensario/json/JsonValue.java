package com.zensario.json;

/**
 * Base for parsed and rendered JSON nodes; render returns the JSON text of the value.
 */
public abstract class JsonValue {

  public abstract String render();

  /**
   * Indicates whether this value represents a JSON string.
   *
   * @return <code>true</code> if this value is a JSON string, <code>false</code> otherwise
   */
  public final boolean isString() {
    return this instanceof JsonString;
  }

  /**
   * Indicates whether this value either represents the JSON literal <code>true</code> or the JSON
   * literal <code>false</code>.
   *
   * @return <code>true</code> if this value is a JSON boolean, <code>false</code> otherwise
   */
  public final boolean isBoolean() {
    // Booleans and null are detected by identity, so only the shared literal instances count.
    return this == JsonLiteral.TRUE || this == JsonLiteral.FALSE;
  }

  /**
   * Indicates whether this value represents the JSON literal <code>null</code>.
   *
   * @return <code>true</code> if this value is JSON null, <code>false</code> otherwise
   */
  public final boolean isNull() {
    return this == JsonLiteral.NULL;
  }

}
