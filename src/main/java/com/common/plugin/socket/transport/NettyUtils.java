package com.common.plugin.socket.transport;

import java.net.InetSocketAddress;

public class NettyUtils {

	/**
	 * "host:port" of the peer, the key of the server's channels map.
	 */
	public static String toAddressString(InetSocketAddress address) {
		return address.getAddress().getHostAddress() + ":" + address.getPort();
	}
}
