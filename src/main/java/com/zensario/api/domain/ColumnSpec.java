/*
 * Holds one table column's key, display title and CSS class string, set by TableLayoutSpec.
 */
package com.zensario.api.domain;

final class ColumnSpec {

    String key;
    String title;
    String cssClass;

}
