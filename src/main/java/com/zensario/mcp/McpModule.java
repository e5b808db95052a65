/*
 * Declares McpModule, a final class with no members or behavior.
 */
package com.zensario.mcp;

public final class McpModule {

}
