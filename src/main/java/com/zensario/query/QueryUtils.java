/*
 * Final class that declares no fields, constructors or methods of its own.
 */
package com.zensario.query;

public final class QueryUtils {

}
