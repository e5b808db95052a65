/*
 * Declares an empty final class with no fields or methods.
 */
package com.zensario.harness;

public final class AgentWorkConstants {
}
