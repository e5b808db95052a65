/*
 * Holds the raw text of a non-string JSON token and renders it unchanged. The shared COLON and
 * COMMA constants serve as markers on the parser's token stack, and isBoolean and isNull in
 * JsonValue recognise TRUE, FALSE and NULL by identity.
 */
package com.zensario.json;

final class JsonLiteral extends JsonValue {

  static final JsonLiteral COLON = new JsonLiteral(":");

  static final JsonLiteral COMMA = new JsonLiteral(",");

  static final JsonLiteral TRUE = new JsonLiteral(true);

  static final JsonLiteral FALSE = new JsonLiteral(false);

  static final JsonLiteral NULL = new JsonLiteral("null");

  private final String text;

  JsonLiteral(String plain) {
    // Only blankness is checked here; the parser passes number text it has already validated, so a
    // value such as 1.50 keeps its source form.
    if (plain == null || plain.trim().isEmpty()) {
      throw new IllegalArgumentException("plain_cannot_be_blank");
    }
    this.text = plain;
  }

  private JsonLiteral(boolean value) {
    this.text = Boolean.toString(value);
  }

  JsonLiteral(int value) {
    this.text = Integer.toString(value);
  }

  JsonLiteral(long value) {
    this.text = Long.toString(value);
  }

  JsonLiteral(float value) {
    this.text = Float.toString(value);
  }

  JsonLiteral(double value) {
    this.text = Double.toString(value);
  }

  @Override
  public final String render() {
    return text;
  }

  @Override
  public final String toString() {
    return text;
  }

}
