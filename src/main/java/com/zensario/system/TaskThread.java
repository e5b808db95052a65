/*
 * Runs a BackgroundTask's body on its own thread, logging any exception the task throws and
 * storing it in a private field.
 */
package com.zensario.system;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskThread extends Thread {
	// Logging
	private static final Logger logger = Logger.getLogger(TaskThread.class.getName());

    // Task
    private final BackgroundTask task;

    // Failure
    private Exception failure;
    
	// Constructor
	public TaskThread(BackgroundTask task) {
		this.task = task;
	}

	// Run
	@Override
	public void run() {
		// Only Exceptions are caught, so Errors pass through uncaught.
		try {
			// Run
			this.task.run();
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			this.failure = e;
		}
	}
}
