/*
 * Decides whether one fixed address matches a filter pattern passed to matches. Patterns are tried
 * in turn: CIDR blocks compared bit by bit on resolved address bytes, then exact text, then dotted
 * patterns with '*' wildcards and inclusive 'a-b' octet ranges, and finally equality of resolved
 * InetAddress values. Any exception during matching is logged and treated as no match.
 */
package com.zensario.base.tool.net;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class IpFilter {

    private static final Logger log = Logger.getLogger(IpFilter.class.getName());

    private final String ip;
    /**
     * Dot-separated parts of ip, used by the wildcard and range checks.
     */
    private final String[] octets;

    public IpFilter(String ip) {
        // Only blankness is checked here; a malformed address shows up later as matches returning
        // false.
        if (StringUtils.isBlank(ip)) {
            throw new IllegalArgumentException("ip_canot_be_null");
        }
        this.ip = ip;
        this.octets = ip.split("\\.");
    }

    public final boolean matches(String ipFilter) {
        if (StringUtils.isBlank(ipFilter)) {
            return false;
        }

        try {
            if (ipFilter.contains("/")) {
                final String[] chunks = ipFilter.split("/");
                // Cannot filter subnet address if chunks length is not 2
                if (chunks.length != 2 || !StringUtils.isNumeric(chunks[1])) {
                    return false;
                }

                // getByName parses literal addresses directly but would resolve a host name
                // through DNS.
                final byte[] addr = InetAddress.getByName(ip).getAddress();
                final byte[] subnet = InetAddress.getByName(chunks[0]).getAddress();
                final int prefix = Integer.parseInt(chunks[1]);

                // Both addresses must be the same family (4 or 16 bytes), and the prefix must lie
                // in 0..32 for IPv4 or 0..128 for IPv6.
                if (addr.length != subnet.length || prefix < 0 || prefix > (addr.length << 3)) {
                    return false;
                }

                // This local octets shadows the field and counts the whole bytes the prefix
                // covers; bits is the remainder within the next byte.
                final int octets = prefix / Byte.SIZE;
                final int bits = prefix % Byte.SIZE;

                for(int i = 0; i < octets; ++i) {
                    if (addr[i] != subnet[i]) {
                        return false;
                    }
                }

                // Returning here also stops a full prefix such as /32 from indexing past the array
                // at addr[4].
                if (bits == 0) {
                    return true;
                }

                final int mask = 0xFF << Byte.SIZE - bits;

                return (addr[octets] & mask) == (subnet[octets] & mask);
            } else if (ip.equals(ipFilter)) {
                return true;
            } else if (ipFilter.contains("*") || ipFilter.contains("-")) {
                final String[] filterOctets = ipFilter.split("\\.");
                // The filter and the address must have the same number of dot-separated parts; '*'
                // stands for exactly one octet.
                if (this.octets.length != filterOctets.length) {
                    return false;
                }

                for(int i = 0; i < this.octets.length; i++) {
                    final String octet = this.octets[i];
                    final String filterOctet = filterOctets[i];
                    if (!filterOctet.equals("*")) {
                        if (filterOctet.contains("-")) {
                            // Ranges are inclusive, so '10-20' accepts 10 and 20; '5-' splits into
                            // one chunk and fails the length check, and a non-numeric bound throws
                            // and ends in the catch as false.
                            String[] rangeChunks = filterOctet.split("-");
                            if (rangeChunks.length != 2) {
                                return false;
                            }

                            int intOctet = Integer.parseInt(octet);
                            int intRangeChunk1 = Integer.parseInt(rangeChunks[0]);
                            int intRangeChunk2 = Integer.parseInt(rangeChunks[1]);

                            if (intOctet < intRangeChunk1 || intOctet > intRangeChunk2) {
                                return false;
                            }
                        } else {
                            // Plain octets compare as text, so '010' does not match '10'.
                            if (!octet.equals(filterOctet)) {
                                return false;
                            }
                        }
                    }
                }

                return true;
            } else {
                // The last resort compares resolved addresses, so equivalent spellings such as
                // '::1' and '0:0:0:0:0:0:0:1' match.
                InetAddress addr1 = InetAddress.getByName(this.ip);
                InetAddress addr2 = InetAddress.getByName(ipFilter);
                return addr1.equals(addr2);
            }
        } catch (Throwable t) {
            log.log(Level.WARNING, "Invalid IP filter pattern: " + ipFilter, t);
            return false;
        }
    }
}
