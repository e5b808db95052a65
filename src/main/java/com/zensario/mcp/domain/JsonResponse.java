package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonObject;

import java.util.function.Consumer;

/**
 * Builds JSON response for MCP request
 *
 */
public final class JsonResponse {

  /**
   * Builds JSON response for MCP request. Checks if user has access to this resource, then
   * delegates processing of JSON to the consumer.
   * 
   * @param book
   * @param jsonBuilder
   * @return JSON response with results data if successfully processed,
   *         or `ILLEGAL_ACCESS` exception if user lacks access to this resource
   */
  public static JsonObject buildResponse(Book book, Consumer<JsonObject> jsonBuilder) {
    // Access is checked before the builder runs, so a denied request builds no part of the
    // response.
    if (book.canAccess(RequestContext.getUser())) {
      return buildResponse(jsonBuilder);
    }
    else {
      throw ErrorType.ILLEGAL_ACCESS.newException();
    }
  }

  /**
   * Build JSON response for MCP request by delegating processing of JSON to the consumer
   * 
   * @param jsonBuilder
   * @return JSON response with processed data
   */
  public static JsonObject buildResponse(Consumer<JsonObject> jsonBuilder) {
    JsonObject json = new JsonObject();
    // "success" is set before the builder runs. An exception from the builder propagates to the
    // caller instead of producing a response with success false.
    json.putBoolean("success", true);

    jsonBuilder.accept(json);

    return json;
  }
  
}
