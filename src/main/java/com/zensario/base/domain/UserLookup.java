/*
 * Declares a lookup of a user by its user id string.
 */
package com.zensario.base.domain;

public interface UserLookup {
    User findUser(String userid);
}
