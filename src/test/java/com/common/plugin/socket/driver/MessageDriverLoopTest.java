/*
 * Checks how MessageDriverLoop dispatches. The first executor registered under a key keeps it, an
 * executor that throws does not stop later messages, and after unRegister the request goes to the
 * fallback passed to the constructor.
 */
package com.common.plugin.socket.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.common.plugin.socket.TestSupport;
import com.common.plugin.socket.example.LineMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MessageDriverLoopTest {

	@Test
	void routesByKeyFirstExecutorWinsAndSurvivesFailures() throws Exception {
		BlockingQueue<String> seen = new LinkedBlockingQueue<>();
		BlockingQueue<String> second = new LinkedBlockingQueue<>();
		// The lambda handles requests whose key has no executor, recording "other KEY" into seen.
		MessageDriverLoop loop = new MessageDriverLoop(1, request -> seen.add("other " + request.getMsg().interestKey()));
		assertTrue(loop.register(TestSupport.recorder("a", seen)));
		assertFalse(loop.register(TestSupport.recorder("a", second)));
		loop.register(new IExecutor() {
			@Override
			public String registerKey() {
				return "boom";
			}

			@Override
			public void execute(IRequest request) {
				throw new IllegalStateException("boom");
			}
		});
		loop.start();

		// The requests carry no channel context; none of these executors uses it.
		loop.putMessage(new IRequest(new LineMessage("a", "1"), null));
		loop.putMessage(new IRequest(new LineMessage("boom", "x"), null));
		loop.putMessage(new IRequest(new LineMessage("a", "2"), null));
		assertEquals("a 1", seen.poll(5, TimeUnit.SECONDS));
		// "a 2" arriving after the throwing "boom" request shows the loop kept running.
		assertEquals("a 2", seen.poll(5, TimeUnit.SECONDS));

		loop.unRegister("a");
		loop.putMessage(new IRequest(new LineMessage("a", "3"), null));
		assertEquals("other a", seen.poll(5, TimeUnit.SECONDS));
		// The rejected duplicate under "a" never ran.
		assertTrue(second.isEmpty());
		loop.stop();
	}
}
