/*
 * An empty final class with no members; load constructs an instance and discards it.
 */
package com.zensario.translate.marker;

public final class TranslateMarker {

}
