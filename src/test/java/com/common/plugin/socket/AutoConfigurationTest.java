/*
 * Boots the example application and checks which socket beans the tg.socket keys produce. With
 * both enable keys set, the server must listen on the given port, the client must connect to it,
 * every IExecutor bean must already be in the loop, and a request sent through a one-shot client
 * must come back echoed. With no keys set, only the MessageDriverLoop exists.
 */
package com.common.plugin.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.common.plugin.socket.config.ClientProperties;
import com.common.plugin.socket.driver.IExecutor;
import com.common.plugin.socket.driver.MessageDriverLoop;
import com.common.plugin.socket.example.ExampleApplication;
import com.common.plugin.socket.example.LineMessage;
import com.common.plugin.socket.transport.FbpCloseableClient;
import com.common.plugin.socket.transport.FbpSocketServer;
import com.common.plugin.socket.transport.ICodec;
import com.common.plugin.socket.transport.OneByOneClient;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Loads the library the way an application does: through the auto-configuration registration.
 */
class AutoConfigurationTest {

	/**
	 * Adds a second IExecutor bean under "ping" beside the example's "echo", so the context holds
	 * two executors for the registration check.
	 */
	static class ExtraExecutor {
		@Bean
		IExecutor pingExecutor() {
			return TestSupport.recorder("ping", new LinkedBlockingQueue<>());
		}
	}

	@Test
	void enabledServerAndClientAreBuiltOnBoundValues() throws Exception {
		// The server's bindPort and the client's remotePort both get this port, so the client
		// connects to this test's own server.
		int port = TestSupport.freePort();
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class, ExtraExecutor.class)
				.run("--tg.socket.server.enable=true", "--tg.socket.server.bindIp=127.0.0.1", "--tg.socket.server.bindPort=" + port,
						"--tg.socket.client.enable=true", "--tg.socket.client.remoteIp=127.0.0.1",
						"--tg.socket.client.remotePort=" + port, "--tg.socket.client.readoutTimeout=2000")) {
			FbpSocketServer server = context.getBean(FbpSocketServer.class);
			// The test starts the server itself before the client connects, because the client
			// needs a listening port to reach.
			server.run();
			assertEquals(port, ((InetSocketAddress) server.getChannel().localAddress()).getPort());
			ClientProperties clientProperties = context.getBean(ClientProperties.class);
			assertEquals(2000, clientProperties.getReadoutTimeout());
			FbpCloseableClient client = context.getBean(FbpCloseableClient.class);
			assertTrue(client.run());
			client.stop();

			// Every executor bean is registered, so registering it again is refused, and the loop runs.
			MessageDriverLoop loop = context.getBean(MessageDriverLoop.class);
			Map<String, IExecutor> executors = context.getBeansOfType(IExecutor.class);
			// Two beans: "echo" from ExampleApplication and "ping" from ExtraExecutor.
			assertEquals(2, executors.size());
			for (IExecutor executor : executors.values()) {
				assertFalse(loop.register(executor));
			}
			// A one-shot client built from the same bound properties and codec bean; the request
			// goes through the server's loop to the "echo" executor, so the reply's key is
			// "echoed".
			LineMessage reply = (LineMessage) new OneByOneClient(clientProperties, context.getBean(ICodec.class))
					.sendMessage(new LineMessage("echo", "hi"));
			assertEquals("echoed", reply.interestKey());
			server.stop();
		}
	}

	@Test
	void withoutEnableKeysThereIsNoServerOrClient() {
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class).run()) {
			assertTrue(context.getBeansOfType(FbpSocketServer.class).isEmpty());
			assertTrue(context.getBeansOfType(FbpCloseableClient.class).isEmpty());
			assertEquals(1, context.getBeansOfType(MessageDriverLoop.class).size());
		}
	}
}
