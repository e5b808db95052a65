/*
 * Immutable sort key: a column name, rejected when null or containing "(" and otherwise passed
 * through ensureRPrefix, paired with a direction. getSortExpression appends the direction's
 * character to that name.
 */
package com.zensario.model;

import com.zensario.util.AppUtils;

public final class OrderBy {

  private String name;

  private SortType sortType;

  public static OrderBy asc(String name) {

    return new OrderBy(name);
  }

  public static OrderBy desc(String name) {

    return new OrderBy(name, SortType.DESC);
  }

  private OrderBy(String name) {

    this(name, SortType.ASC);
  }

  public OrderBy(String name, SortType sortType) {

    if (name == null || name.contains("(")) {

      throw new IllegalArgumentException();
    }

    this.name = AppUtils.columnNamer.ensureRPrefix(name);
    this.sortType = sortType;
  }

  public final String getName() {

    return name;
  }

  public final String getSortExpression() {

    return name + sortType.getCharacter();
  }
}
