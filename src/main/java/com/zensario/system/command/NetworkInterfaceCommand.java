/*
 * Lists the host's network interfaces that have a 6-byte hardware address, one per line separated
 * by <br>. Each line shows the interface name, the MAC address in dashed hex form and a hash of
 * the address. The interface named by AppUtils.getNetworkInterface is marked with a leading
 * asterisk, and when that setting is blank the first listed interface is marked instead. Any
 * exception is logged, and no result is set.
 */
package com.zensario.system.command;

import com.zensario.base.tool.security.Hasher;
import com.zensario.util.AppUtils;

import java.net.NetworkInterface;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Displays network interface options for server.
 */
public class NetworkInterfaceCommand extends Command {
	private static final Logger logger = Logger.getLogger(NetworkInterfaceCommand.class.getName());

	@Override
	public final String getCommandNames() {
		return "network-interface";
	}

	@Override
	public final void execute(final CommandLine commandLine) {
		try {
			final var interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				final var preferredInterface = AppUtils.getNetworkInterface();
				final var builder = new StringBuilder();
				while (interfaces.hasMoreElements()) {
					final var networkInterface = interfaces.nextElement();
					final var hardwareAddress = networkInterface.getHardwareAddress();
					// Interfaces without a hardware address, or with one that is not 6 bytes long,
					// are left out.
					if (hardwareAddress == null || hardwareAddress.length != 6) {
						continue;
					}
					// Skip addresses whose second byte is 0xFF.
					if (hardwareAddress[1] == -1) {
						continue;
					}
					final var interfaceName = networkInterface.getName();
					// The first printed line also gets the asterisk when no preferred interface is
					// set. Later lines are marked only when their name matches exactly.
					if (builder.length() > 0) {
						builder.append("<br>");
						if (interfaceName.equals(preferredInterface)) {
							builder.append("*");
						}
					} else {
						if (StringUtils.isBlank(preferredInterface) || interfaceName.equals(preferredInterface)) {
							builder.append("*");
						}
					}
					final var mac = new StringBuilder();
					for (int i = 0; i < hardwareAddress.length; i++) {
						// %02X prints a byte as unsigned hex, so byte values 10 and -1 print as 0A
						// and FF, and a dash follows every byte but the last.
						mac.append(String.format("%02X%s", hardwareAddress[i], (i < hardwareAddress.length - 1) ? "-" : ""));
					}
					// The third column hashes the plain hex string from AppUtils.bytesToHex, not
					// the dashed form.
					builder.append(String.format("%s %s %s", interfaceName, mac, Hasher.hash(AppUtils.bytesToHex(hardwareAddress))));
				}
				commandLine.setResult(builder.toString());
			}
		} catch (final Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
