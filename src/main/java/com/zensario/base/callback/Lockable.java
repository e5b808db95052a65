/*
 * Contract for objects that can be locked and that report a string key.
 */
package com.zensario.base.callback;

public interface Lockable {

	void lock();

	String getKey();

}
