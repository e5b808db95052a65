/*
 * Declares an empty final class with no fields or methods.
 */
package com.zensario.signon;

public final class SignOnConstants {
}
