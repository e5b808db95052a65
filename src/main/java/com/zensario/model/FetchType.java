/*
 * Names two loading modes, EAGER and LAZY; no behavior is attached here.
 */
package com.zensario.model;

public enum FetchType {
    EAGER,
    LAZY
}
