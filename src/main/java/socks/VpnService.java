/*
 * Single-method contract: protect takes a long file descriptor and returns a boolean.
 */
package socks;

public interface VpnService {
	boolean protect(long fd);
}
