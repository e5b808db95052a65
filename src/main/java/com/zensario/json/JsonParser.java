/*
 * Builds a tree of JsonObject, JsonArray, JsonString and JsonLiteral values from text in one
 * left-to-right pass with no separate tokenizer. A single list serves as a stack holding open
 * containers, a pending member name and the shared COLON and COMMA markers. Each value is attached
 * to its container as soon as it is created, so closing brackets only pop. The first value pushed
 * becomes root, and parseValue returns it; position, stack and root are never reset, so an
 * instance holds the state of one parse.
 */
package com.zensario.json;

import com.zensario.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class JsonParser {

  private static final Logger LOGGER = Logger.getLogger(JsonParser.class.getName());

  private final String source;

  private final int sourceLength;

  private final List<JsonValue> tokens = new ArrayList<JsonValue>();

  /**
   * This is set only through the private constructor used by the parseObject retry, and it stops a
   * second rewrite.
   */
  private boolean lenient = false;

  private int position;

  private JsonValue root;

  public JsonParser(File source) {
    this(AppUtils.textHelper.readFileText(source));
  }

  /**
   * The stream is read as UTF-8 and its lines are joined with no separator; unlike with the String
   * constructor, the text is not trimmed.
   */
  public JsonParser(InputStream source) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8));
    String buffer;
    StringBuilder b = new StringBuilder();
    try {
      while ((buffer = reader.readLine()) != null) {
        b.append(buffer);
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }

    this.source = b.toString();
    this.sourceLength = b.length();
  }

  public JsonParser(String source) {
    this(source, false);
  }

  private JsonParser(String source, boolean lenient) {
    this.source = source == null ? "" : source.trim();
    this.sourceLength = this.source.length();
    this.lenient = lenient;
  }

  public final JsonArray parseArray() {
    return (JsonArray) parseValue();
  }

  /**
   * The loop runs at most twice. An unquoted member name triggers one retry on text rewritten by
   * ObjectNameSyntaxErrorResolver; if that lenient parser hits the same error, it logs and returns
   * an empty object. Any other error propagates.
   */
  public final JsonObject parseObject() {
    JsonParser parser = this;
    for (;;) {
      try {
        return (JsonObject) parser.parseValue();
      } catch (JsonParseException ex) {
        if (ex.getError() == JsonError.OBJECT_NAME_SYNTAX_ERROR) {
          if (parser.lenient) {
            LOGGER.log(Level.SEVERE, "objectNameSyntaxErrorHappened:", parser.source);
            return new JsonObject();
          }
          parser = new JsonParser(new ObjectNameSyntaxErrorResolver().resolve(parser.source), true);
        } else {
          throw ex;
        }
      }
    }
  }

  public final JsonValue parseValue() {
    for (; hasMore(); ) {
      char ch = nextChar();
      switch (ch) {
        case '{': {
          addValue(new JsonObject());
          break;
        }
        case '}': {
          if (isTokenStackEmpty()) {
            fail(JsonError.OBJECT_UNSTARTED);
          }
          JsonValue current = peekToken();
          // A comma right before the closing brace, as in {"a":1,}, is rejected.
          if (current == JsonLiteral.COMMA) {
            fail(JsonError.SYNTAX_ERROR);
          }
          popToken();
          break;
        }
        case '[': {
          // Once parsing has started, an array may open only inside a container, and not straight
          // after an element of a non-empty array. With a separating comma the COMMA marker is on
          // top instead, so [[1],[2]] passes.
          if (root != null) {
            if (isTokenStackEmpty()) {
              fail(JsonError.SYNTAX_ERROR);
            }
            JsonValue current = peekToken();
            if (current instanceof JsonArray && !((JsonArray) current).isEmpty()) {
              fail(JsonError.SYNTAX_ERROR);
            }
          }
          addValue(new JsonArray());
          break;
        }
        case ']': {
          if (isTokenStackEmpty()) {
            fail(JsonError.ARRAY_UNSTARTED);
          }
          JsonValue current = peekToken();
          if (current == JsonLiteral.COMMA) {
            fail(JsonError.SYNTAX_ERROR);
          }
          popToken();
          break;
        }
        case '"': {
          JsonString string = parseString();
          addKey(string);
          break;
        }
        case ':': {
          // A colon needs at least a container with a pending name above it.
          if (root == null || tokens.size() < 2) {
            fail(JsonError.SYNTAX_ERROR);
          }
          pushToken(JsonLiteral.COLON);
          break;
        }
        case ',': {
          if (root == null) {
            fail(JsonError.SYNTAX_ERROR);
          }
          // A top-level string or literal, as in 1,2, cannot be followed by a comma.
          if (root instanceof JsonLiteral || root instanceof JsonString) {
            fail(JsonError.SYNTAX_ERROR);
          }
          pushToken(JsonLiteral.COMMA);
          break;
        }
        default: {
          if (!isWhitespace(ch)) {
            // Stepping back lets parseUnquoted start at this character.
            position--;
            parseLiteral();
          }
          break;
        }
      }
    }
    // Reaching the end with an open container at the bottom of the stack is an error; a lone
    // top-level scalar such as 42 stays on the stack and is returned.
    if (!isTokenStackEmpty()) {
      JsonValue firstToken = tokens.get(0);
      if (firstToken instanceof JsonObject) {
        fail(JsonError.OBJECT_UNCLOSED);
      } else if (firstToken instanceof JsonArray) {
        fail(JsonError.ARRAY_UNCLOSED);
      }
    }
    return root;
  }

  /**
   * Any pending marker is removed first. The new container then joins the array on top, or goes
   * into the object under the pending name, which is popped. Finally the container is pushed so
   * that later values land inside it.
   */
  private void addValue(JsonValue value) {
    if (!tokens.isEmpty()) {
      JsonValue current = peekToken();
      if (current == JsonLiteral.COLON || current == JsonLiteral.COMMA) {
        popToken();
        current = peekToken();
      }
      if (current instanceof JsonArray) {
        JsonArray array = (JsonArray) current;
        array.addValue(value);
      } else if (current instanceof JsonString) {
        JsonString name = (JsonString) current;
        popToken();
        JsonObject object = (JsonObject) peekToken();
        object.putValue(name.toString(), value);
      }
    }
    pushToken(value);
  }

  /**
   * Whether a quoted string is a name or a value depends on the top of the stack: inside an object
   * it becomes the pending name, and above a pending name it becomes that member's value. For
   * {"a":"b"}, "a" is pushed, then COLON, and "b" pops both and stores a=b.
   */
  private void addKey(JsonString key) {
    if (isTokenStackEmpty()) {
      pushToken(key);
      return;
    }
    JsonValue current = peekToken();
    if (current == JsonLiteral.COLON || current == JsonLiteral.COMMA) {
      popToken();
      current = peekToken();
    }
    if (current instanceof JsonArray) {
      JsonArray array = (JsonArray) current;
      array.addValue(key);
    } else if (current instanceof JsonObject) {
      pushToken(key);
    } else if (current instanceof JsonString) {
      popToken();
      if (isTokenStackEmpty()) {
        fail(JsonError.SYNTAX_ERROR);
      }
      JsonObject object = (JsonObject) peekToken();
      object.putValue(current.toString(), key);

    } else if (current instanceof JsonLiteral) {
      fail(JsonError.SYNTAX_ERROR);
    }
  }

  /**
   * A bare value is accepted as the first top-level scalar, as an array element, or as a member
   * value after a colon. Bare text where a member name is due, as in {a:1} or {"a":1,b:2}, raises
   * OBJECT_NAME_SYNTAX_ERROR, the one error that parseObject retries.
   */
  private void parseLiteral() {
    if (isTokenStackEmpty()) {
      if (root != null) {
        fail(JsonError.SYNTAX_ERROR);
      }
      JsonValue literal = parseUnquoted();
      pushToken(literal);
      return;
    }
    JsonValue current = peekToken();
    if (current instanceof JsonArray || current == JsonLiteral.COLON || current == JsonLiteral.COMMA) {
      if (current == JsonLiteral.COLON || current == JsonLiteral.COMMA) {
        popToken();
      }
      if (isTokenStackEmpty()) {
        fail(JsonError.SYNTAX_ERROR);
      }
      if (peekToken() instanceof JsonObject) {
        fail(JsonError.OBJECT_NAME_SYNTAX_ERROR);
      }

      JsonValue value = parseUnquoted();
      current = peekToken();
      if (current instanceof JsonArray) {
        JsonArray array = (JsonArray) current;
        array.addValue(value);
      } else if (current instanceof JsonString) {
        JsonString name = (JsonString) current;
        popToken();
        if (isTokenStackEmpty()) {
          fail(JsonError.SYNTAX_ERROR);
        }
        JsonObject object = (JsonObject) peekToken();
        object.putValue(name.toString(), value);
      } else {
        fail(JsonError.SYNTAX_ERROR);
      }
    } else if (current instanceof JsonString) {
      fail(JsonError.UNEXPECTED_TOKEN);
    } else if (current instanceof JsonLiteral) {
      fail(JsonError.SYNTAX_ERROR);
    } else if (current instanceof JsonObject) {
      fail(JsonError.OBJECT_NAME_SYNTAX_ERROR);
    }
  }

  private char nextChar() {
    return source.charAt(position++);
  }

  private boolean hasMore() {
    return position < sourceLength;
  }

  private boolean isTokenStackEmpty() {
    return tokens.isEmpty();
  }

  private JsonValue peekToken() {
    return tokens.get(tokens.size() - 1);
  }

  private void pushToken(JsonValue value) {
    if (root == null) {
      root = value;
    }
    tokens.add(value);
  }

  private void popToken() {
    tokens.remove(tokens.size() - 1);
  }

  /**
   * Reads from after the opening quote up to the closing one and keeps escapes as written for
   * JsonString to decode. ch1 holds the previous character: a quote after a backslash is kept as
   * content, and a backslash pair is taken whole so that a quote after it closes the string,
   * turning a\\" into a\.
   */
  private JsonString parseString() {
    if (!hasMore()) {
      return null;
    }
    StringBuilder b = new StringBuilder();
    char ch0 = nextChar();
    while (ch0 != '"') {
      b.append(ch0);
      if (!hasMore()) {
        fail(JsonError.STRING_UNCLOSED);
      }

      char ch1 = ch0;
      ch0 = nextChar();

      // handle escaped backslash
      if (ch0 == '\\' && ch1 == '\\') {
        b.append(ch0);
        if (!hasMore()) {
          fail(JsonError.STRING_UNCLOSED);
        }
        ch0 = nextChar();
        continue;
      }

      if (ch0 == '"' && ch1 == '\\') {
        b.append(ch0);
        ch0 = nextChar();
      }
    }
    return new JsonString(b.toString(), true);
  }

  /**
   * Reads up to the next ',', '}' or ']', which is left for parseValue, and trims the result. A
   * number keeps its source text; any other text moves the position back by its trimmed length and
   * fails with that text as the detail.
   */
  private JsonValue parseUnquoted() {
    if (!hasMore()) {
      return null;
    }

    StringBuilder b = new StringBuilder();
    char ch = nextChar();
    while (ch != ',' && ch != '}' && ch != ']') {
      b.append(ch);
      if (hasMore()) {
        ch = nextChar();
      } else {
        break;
      }
    }
    if (ch == ',' || ch == '}' || ch == ']') {
      position--;
    }
    String unquoted = b.toString().trim();

    if (unquoted.equals("true")) {
      return JsonLiteral.TRUE;
    } else if (unquoted.equals("false")) {
      return JsonLiteral.FALSE;
    } else if (unquoted.equals("null")) {
      return JsonLiteral.NULL;
    } else if (JsonNumberChecker.isValidNumber(unquoted)) {
      return new JsonLiteral(unquoted);
    }

    position -= unquoted.length();
    fail(JsonError.UNSUPPORTED_VALUE, unquoted);
    return null;
  }

  private static boolean isWhitespace(char ch) {
    return ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r';
  }

  private void fail(JsonError error) {
    throw new JsonParseException(error, this.source, position);
  }

  private void fail(JsonError error, String detail) {
    throw new JsonParseException(error, this.source, position, detail);
  }

}
