/*
 * Base for long-running tasks that report a 0 to 100 progress value and collect the errors they
 * raise.
 */
package com.zensario.book.domain;

import com.zensario.theme.numbering.ErrorReport;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProgressTask {

	private static final Logger logger = Logger.getLogger(ProgressTask.class.getName());

	private final List<ErrorReport>	errors	= new ArrayList<>();

	private int progress;

	protected final void execute(Runnable task) {
		try {
			task.run();
		} catch (Throwable ex) {
			errors.add(new ErrorReport(ex));
			logger.log(Level.SEVERE, ex.getMessage(), ex);

			// The failure is recorded and logged but still rethrown; finally sets progress to 100
			// whether or not the task succeeded.
			throw ex;
		} finally {
			progress = 100;
		}
	}

	public final int getProgress() {
		return progress;
	}

	public final boolean hasErrors() {
		if (errors.isEmpty()) {
			return false;
		}
		return true;
	}

	public final List<ErrorReport> getErrors() {
		return new ArrayList<>(errors);
	}

	protected void advanceProgress(int value) {
		// Capped at 99 so only execute's completion reaches 100; e.g. 95 plus 10 gives 99.
		progress = Math.min(99, progress + value);
	}
}
