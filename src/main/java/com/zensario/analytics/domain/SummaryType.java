/*
 * Selects which per-book summary SummaryCache returns: revisions or visits.
 */
package com.zensario.analytics.domain;

public enum SummaryType {
  REVISION,
  VISIT
}
