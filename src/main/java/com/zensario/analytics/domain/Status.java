/*
 * Scanner states shared by the two HtmlStructureValidator passes over HTML text.
 */
package com.zensario.analytics.domain;

enum Status {
    TEXT_OPENED,
    TAG_OPENED,
    TAG_CLOSED
  }
