/*
 * Holds two mutable strings; toString gives the first alone when the second is null, else both
 * joined by a comma and a space.
 */
package com.zensario.base.tool.text;

public final class TextPair
{
  private String first;
  private String second;

  public final String getFirst() {
    return this.first;
  }

  public final void setFirst(String first) {
    this.first = first;
  }

  public final String getSecond() {
    return this.second;
  }

  public final void setSecond(String second) {
    this.second = second;
  }

  @Override
  public final String toString() {
    if (this.second == null) return this.first;

    return this.first + ", " + this.second;
  }
}
