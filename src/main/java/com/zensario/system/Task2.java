package com.zensario.system;

/**
 * Like Runnable, run declares no checked exceptions.
 */
public interface Task2 {
	public void run();	
}
