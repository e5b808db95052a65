/*
 * Empty final class for the analytics package; it declares no members.
 */
package com.zensario.analytics;

public final class AnalyticsUtils {
}
