package com.common.plugin.socket.driver;

import java.util.concurrent.CountDownLatch;

/**
 * Holds a response message together with a CountDownLatch that starts at one. The class itself
 * never sets the response or counts down, so callers coordinate both.
 */
public class OneByOneMessage {

	private IMessage response;

	private CountDownLatch latch = new CountDownLatch(1);

	public IMessage getResponse() {
		return response;
	}

	public CountDownLatch getLatch() {
		return latch;
	}

	public void setResponse(IMessage response) {
		this.response = response;
	}

	public void setLatch(CountDownLatch latch) {
		this.latch = latch;
	}

}
