/*
 * Helpers shared by the tests: a local port that is free when asked for, and an executor that
 * records each request it handles.
 */
package com.common.plugin.socket;

import com.common.plugin.socket.driver.IExecutor;
import com.common.plugin.socket.driver.IRequest;
import com.common.plugin.socket.example.LineMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;

public class TestSupport {

	public static int freePort() throws IOException {
		// Port 0 makes the OS choose a port; the socket is closed on return, so the port is free
		// but not reserved.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** An executor under key that puts "key body" of each request into seen. */
	public static IExecutor recorder(String key, BlockingQueue<String> seen) {
		return new IExecutor() {
			@Override
			public String registerKey() {
				return key;
			}

			@Override
			public void execute(IRequest request) {
				seen.add(key + " " + ((LineMessage) request.getMsg()).getBody());
			}
		};
	}
}
