/*
 * Declares an empty final class with no fields or methods.
 */
package com.zensario.api.domain;

public final class Placeholder {

}
