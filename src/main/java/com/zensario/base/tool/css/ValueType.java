/*
 * Names three kinds of CSS value: plain text, pixels and percent.
 */
package com.zensario.base.tool.css;

public enum ValueType {
  TEXT, PX, PERCENT
}
