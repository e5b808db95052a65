package com.zensario.visual.domain;

/**
 * Kind of a visual page.
 */
public enum VisualPageType {

  /**
   * A usual page of content.
   */
  PAGE,

  /**
   * A folder for grouping pages.
   */
  GROUP
}
