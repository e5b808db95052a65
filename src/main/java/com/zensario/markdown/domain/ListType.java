/*
 * Package-private enum with three constants, UL, OL and NONE, visible only inside this package.
 */
package com.zensario.markdown.domain;

enum ListType {
    UL, OL, NONE
}
