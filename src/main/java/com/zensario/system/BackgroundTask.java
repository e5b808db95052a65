/*
 * Declares a single no-argument task body that TaskThread runs on its own thread.
 */
package com.zensario.system;

public interface BackgroundTask {
	public void run();	
}
