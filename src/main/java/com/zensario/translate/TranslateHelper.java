/*
 * An empty final class in the translate package, with no members.
 */
package com.zensario.translate;

public final class TranslateHelper {

}
