/*
 * Per-scope state for JsonStreamer: the container kind and the number of entries written.
 */
package com.zensario.json;

final class JsonScope {

  final JsonStreamer.ProfileType type;

  int count;

  JsonScope(JsonStreamer.ProfileType type) {
    this.type = type;
  }

  final void increment() {
    count += 1;
  }

}
