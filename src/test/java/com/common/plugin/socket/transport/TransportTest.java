/*
 * Starts one loopback FbpSocketServer for the whole class, wired by hand with a MessageDriverLoop
 * that holds the example echo executor and with a listener that logs connection events to a shared
 * queue. The tests call that server with OneByOneClient for single request-reply exchanges. They
 * use FbpCloseableClient for lasting connections whose replies go to a client-side loop, and a raw
 * socket to check connection tracking.
 */
package com.common.plugin.socket.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.common.plugin.socket.TestSupport;
import com.common.plugin.socket.config.ClientProperties;
import com.common.plugin.socket.config.ServerProperties;
import com.common.plugin.socket.driver.IRequest;
import com.common.plugin.socket.driver.MessageDriverLoop;
import com.common.plugin.socket.example.ExampleApplication;
import com.common.plugin.socket.example.LineCodec;
import com.common.plugin.socket.example.LineMessage;
import com.common.plugin.socket.exception.RequestExecuteException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One echo server on loopback, joined as the auto-configuration joins it, for all three clients.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TransportTest {

	/**
	 * Written by the listener on Netty threads and read by next(). Every test shares it, so events
	 * left over from one test can show up in another.
	 */
	static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	static final LineCodec codec = new LineCodec();
	static FbpSocketServer server;
	static int port;

	@BeforeAll
	static void startServer() throws Exception {
		port = TestSupport.freePort();
		ServerProperties properties = ServerProperties.defaultProperties();
		properties.setBindIp("127.0.0.1");
		properties.setBindPort(port);
		MessageDriverLoop loop = new MessageDriverLoop();
		loop.register(new ExampleApplication().echoExecutor());
		// Started before the server, so decoded requests already have a running loop to go to.
		loop.start();
		IListener listener = new IListener() {
			@Override
			public void channelActive(ChannelHandlerContext ctx) {
				events.add("active");
			}

			@Override
			public void channelInactive(ChannelHandlerContext ctx) {
				events.add("inactive");
			}

			@Override
			public void channelRead(ChannelHandlerContext ctx, IRequest request) {
				events.add("read " + request.getMsg().interestKey());
			}
		};
		// Each NioEventLoopGroup has a single thread.
		server = new FbpSocketServer(properties, loop, codec, listener, new NioEventLoopGroup(1), new NioEventLoopGroup(1));
		server.run();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Waits up to five seconds and returns null on timeout, so a missing event fails the
	 * assertEquals instead of hanging.
	 */
	static String next() throws InterruptedException {
		return events.poll(5, TimeUnit.SECONDS);
	}

	/** Client settings for the server that bind the client to 127.0.0.1 on a free port. */
	static ClientProperties boundToFreePort() throws Exception {
		ClientProperties bound = ClientProperties.defaultProperties("127.0.0.1", port);
		bound.setBindIp("127.0.0.1");
		// The port is found free and then released, so another process could take it before the
		// client binds.
		bound.setBindPort(TestSupport.freePort());
		return bound;
	}

	@Test
	@Order(1) // first, so that no other test's connection is still closing
	void serverAnswersAndTracksConnections() throws Exception {
		LineMessage reply = (LineMessage) new OneByOneClient(codec, "127.0.0.1", port).sendMessage(new LineMessage("echo", "hi"));
		assertEquals("echoed", reply.interestKey());
		assertEquals("hi", reply.getBody());
		// The expected order is active on connect, read once the request is decoded, and inactive
		// after the one-shot connection closes.
		assertEquals("active", next());
		assertEquals("read echo", next());
		assertEquals("inactive", next());

		try (Socket socket = new Socket("127.0.0.1", port)) {
			assertEquals("active", next());
			// The open raw socket is the only tracked channel; the map is empty again once it
			// closes.
			assertEquals(1, server.getChannels().size());
		}
		assertEquals("inactive", next());
		assertTrue(server.getChannels().isEmpty());
	}

	@Test
	void oneByOneClientErrors() throws Exception {
		// No server was started on this port, so connecting fails.
		int closedPort = TestSupport.freePort();
		RequestExecuteException refused = assertThrows(RequestExecuteException.class,
				() -> new OneByOneClient(codec, "127.0.0.1", closedPort).sendMessage(new LineMessage("echo", "hi")));
		assertEquals("无法打开连接", refused.getMessage());
		assertFalse(new OneByOneClient(codec, "127.0.0.1", closedPort).test());
		assertTrue(new OneByOneClient(codec, "127.0.0.1", port).test());

		ClientProperties properties = ClientProperties.defaultProperties("127.0.0.1", port);
		// The server has no executor under "nobody" and sends no reply, so the 300 ms read timeout
		// ends the wait.
		properties.setReadoutTimeout(300);
		RequestExecuteException timeout = assertThrows(RequestExecuteException.class,
				() -> new OneByOneClient(properties, codec).sendMessage(new LineMessage("nobody", "hi")));
		assertEquals("请求超时", timeout.getMessage());

		ClientProperties bound = boundToFreePort();
		OneByOneClient client = new OneByOneClient(bound, codec);
		assertEquals("hi", ((LineMessage) client.sendMessage(new LineMessage("echo", "hi"))).getBody());
		// The client's local port equals the configured bindPort, which shows the bind settings
		// were used.
		assertEquals(bound.getBindPort(), ((InetSocketAddress) client.getChannel().localAddress()).getPort());
	}

	@Test
	void closeableClientRoutesAnswersToItsLoop() throws Exception {
		BlockingQueue<String> answers = new LinkedBlockingQueue<>();
		MessageDriverLoop clientLoop = new MessageDriverLoop();
		// Replies carry the key "echoed", so this recorder stores them as "echoed BODY".
		clientLoop.register(TestSupport.recorder("echoed", answers));
		clientLoop.start();
		FbpCloseableClient client = new FbpCloseableClient(codec, clientLoop, "127.0.0.1", port);
		assertTrue(client.run());
		client.getChannel().writeAndFlush(new LineMessage("echo", "one"));
		assertEquals("echoed one", answers.poll(5, TimeUnit.SECONDS));

		client.stop();
		// stop closes the channel but the client stays usable: restart opens a new connection to
		// the same server.
		assertFalse(client.getChannel().isActive());
		assertTrue(client.restart());
		client.getChannel().writeAndFlush(new LineMessage("echo", "two"));
		assertEquals("echoed two", answers.poll(5, TimeUnit.SECONDS));
		client.stop();

		ClientProperties bound = boundToFreePort();
		FbpCloseableClient boundClient = new FbpCloseableClient(bound, clientLoop, codec);
		assertTrue(boundClient.run());
		assertEquals(bound.getBindPort(), ((InetSocketAddress) boundClient.getChannel().localAddress()).getPort());
		boundClient.stop();
		clientLoop.stop();

		// With nothing listening, run reports failure by returning false rather than throwing.
		assertFalse(new FbpCloseableClient(codec, clientLoop, "127.0.0.1", TestSupport.freePort()).run());
	}
}
