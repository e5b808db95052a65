/*
 * Declares an empty final class with no fields or methods.
 */
package com.zensario.chart;

public final class ChartHolder {
}
