/*
 * Generates a random 256-bit key from SecureRandom and returns it Base64 encoded, which gives 44
 * characters including one padding character.
 */
package com.zensario.system.command;

import java.security.SecureRandom;
import java.util.Base64;

public final class KeyGenerateCommand extends Command {
	@Override public final String getCommandNames() { return "generate-key"; }
	@Override public final void execute(final CommandLine cmdLine) 
	{
		final byte[] bytes = new byte[32];
		final SecureRandom rnd = new SecureRandom();
		rnd.nextBytes(bytes);
		cmdLine.setResult(Base64.getEncoder().encodeToString(bytes));
	}
}
