/*
 * Implemented by types that build their own JsonObject for a given mode.
 */
package com.zensario.json;

public interface JsonSerializable {

  JsonObject toJson(JsonMode mode);

}
