/*
 * Kinds of agent work log entries; a log with no type reads as NOTE.
 */
package com.zensario.harness;

public enum AgentWorkLogType {
  INSTRUCTION,
  NOTE,
  QUESTION,
  RESULT,
  ERROR
}
