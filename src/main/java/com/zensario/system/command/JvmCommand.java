/*
 * Reports JVM information as HTML text: the Java version, the current heap figures, or the heap
 * figures after requesting a garbage collection.
 */
package com.zensario.system.command;

import com.zensario.util.AppUtils;

public final class JvmCommand extends Command {
	@Override public final String getCommandNames() { return "java-gc,java-heap,java-version"; }
	@Override public final void execute(final CommandLine cmdLine) 
	{
		final StringBuilder text = new StringBuilder();
		
		final String name = cmdLine.getName();
		
		if ("java-gc".equals(name)) {
			final Runtime runtime = Runtime.getRuntime();
			// Runtime.gc only requests a collection; the heap figures below are read afterward, so
			// they reflect whatever the collector freed by then.
			runtime.gc();
			
			text.append("The garbage collector is executed.<br><br>");
		}
		else if ("java-version".equals(name)) { text.append(System.getProperty("java.version")); }
		
		// java-gc reuses the java-heap report, appending it after its notice.
		if ("java-gc".equals(name) || "java-heap".equals(name)) {
			final Runtime runtime = Runtime.getRuntime();
			final long totalMemory = runtime.totalMemory();
			final long freeMemory = runtime.freeMemory();
			text.append(String.format("Max Heap Memory: %s", AppUtils.formatFileSize(runtime.maxMemory())));
			text.append(String.format("<br/>Total Heap Memory: %s", AppUtils.formatFileSize(totalMemory)));
			text.append(String.format("<br/>Free Heap Memory: %s", AppUtils.formatFileSize(freeMemory)));
			// Used memory is total minus free, e.g. 512 MB total and 200 MB free gives 312 MB
			// used; max is the limit the heap may grow to.
			text.append(String.format("<br/>Used Heap Memory: %s", AppUtils.formatFileSize(totalMemory - freeMemory)));
		}
		
		cmdLine.setResult(text.toString());
	}
}
