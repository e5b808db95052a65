/*
 * Declares an empty final class with no members and no behaviour.
 */
package com.zensario.crawler;

public final class CrawlerUtil {
}
