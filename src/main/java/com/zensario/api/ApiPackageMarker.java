/*
 * Declares an empty public class in the api package, with no members.
 */
package com.zensario.api;

public class ApiPackageMarker {
}
