package com.zensario.base.web;

/**
 * Web-analytics support of a page; Page builds its tracking tag from
 * Preference.GOOGLE_ANALYTICS_TRACKING_ID.
 */
public final class WebSupport {
}
