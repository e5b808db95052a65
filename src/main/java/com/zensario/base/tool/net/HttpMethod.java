/*
 * Request methods HttpRequest accepts; ANY is rejected when a connection opens.
 */
package com.zensario.base.tool.net;

public enum HttpMethod {
    ANY, GET, POST;
}
