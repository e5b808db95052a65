/*
 * Supplies a fixed request path and the text content served for it.
 */
package com.zensario.base.controller;

public interface KnownStaticRequestHandler {

	String getPath();

	String getContent();

}
