/*
 * Writes JSON straight to a Writer through nested callbacks instead of building a tree. A stack of
 * scopes records whether the innermost container is an object or an array and how many entries it
 * holds, so a comma goes before every entry but the first. Field methods must run inside a
 * writeObject callback and element methods inside writeArray. Otherwise they throw
 * IllegalArgumentException, or EmptyStackException when no scope is open.
 */
package com.zensario.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

public final class JsonStreamer {

  private final Writer writer;

  private final Stack<JsonScope> scopes = new Stack<JsonScope>();

  public JsonStreamer(Writer writer) {
    this.writer = writer;
  }

  /**
   * Every close flushes the writer, nested ones included; writeObject(() -> { writeField("a", 1);
   * writeField("b", "x"); }) writes {"a": 1,"b": "x"}.
   */
  public final void writeObject(Runnable runnable) {
    scopes.push(new JsonScope(ProfileType.OBJECT));
    write("{");
    runnable.run();
    write("}");
    scopes.pop();
    flush();
  }

  public final void writeField(String name, Runnable runnable) {
    JsonScope scope = scopes.peek();
    if (scope.type != ProfileType.OBJECT) {
      throw new IllegalArgumentException();
    }
    if (scope.count > 0) {
      write(",");
    }

    scope.increment();

    write("\"" + name + "\": ");

    runnable.run();
  }

  public final void writeField(String name, String value) {
    JsonScope scope = scopes.peek();
    if (scope.type != ProfileType.OBJECT) {
      throw new IllegalArgumentException();
    }
    if (scope.count > 0) {
      write(",");
    }

    scope.increment();

    write("\"" + name + "\": ");
    write(new JsonString(value).render());
  }

  public final void writeField(String name, long value) {
    writeField(name, () -> write(Long.toString(value)));
  }

  public final void writeField(String name, JsonObject value) {
    writeField(name, () -> write(value.render()));
  }

  public final void writeString(String value) {
    writeElement(new JsonString(value));
  }

  public final void writeElement(JsonValue element) {
    JsonScope scope = scopes.peek();
    if (scope.type != ProfileType.ARRAY) {
      throw new IllegalArgumentException();
    }
    if (scope.count > 0) {
      write(",");
    }

    scope.increment();

    write(element.render());
  }

  public final void writeArray(Runnable runnable) {
    scopes.push(new JsonScope(ProfileType.ARRAY));
    write("[");
    runnable.run();
    write("]");
    scopes.pop();
    flush();
  }

  /**
   * An I/O failure is rethrown unchecked and leaves the output partly written.
   */
  private void write(String s) {
    try {
      writer.write(s);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  private void flush() {
    try {
      writer.flush();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public enum ProfileType {
    OBJECT, ARRAY
  }
}
