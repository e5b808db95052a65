package com.zensario.base.web;

/**
 * Something that renders itself as web markup; its toString gives the markup.
 */
public interface WebBean {
}
