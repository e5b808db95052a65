/*
 * Package-private enum with the two constants PK and FK.
 */
package com.zensario.api.domain;

enum KeyType {
	PK, FK
}
