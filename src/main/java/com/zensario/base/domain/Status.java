/*
 * Two-valued outcome: OK or ERROR.
 */
package com.zensario.base.domain;

public enum Status {
   OK, ERROR
}
