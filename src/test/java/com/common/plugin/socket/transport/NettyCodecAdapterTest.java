/*
 * Runs the decoder that NettyCodecAdapter builds around LineCodec inside an EmbeddedChannel. It
 * shows that partial input is held until its line completes and that dropped lines yield nothing.
 */
package com.common.plugin.socket.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.common.plugin.socket.example.LineCodec;
import com.common.plugin.socket.example.LineMessage;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class NettyCodecAdapterTest {

	@Test
	void splitLinesJoinAndDroppedLinesVanish() {
		EmbeddedChannel channel = new EmbeddedChannel(new NettyCodecAdapter(new LineCodec()).getInternalDecoder());
		channel.writeInbound(Unpooled.copiedBuffer("ec", StandardCharsets.UTF_8));
		// "ec" has no newline, so nothing is emitted yet.
		assertNull(channel.readInbound());

		// Completes "echo one", then sends an empty line (filtered) and "bad" with no space
		// (invalid); neither of those two reaches the reader.
		channel.writeInbound(Unpooled.copiedBuffer("ho one\n\nbad\nk two\n", StandardCharsets.UTF_8));
		LineMessage first = channel.readInbound();
		LineMessage second = channel.readInbound();
		assertEquals("echo one", first.interestKey() + " " + first.getBody());
		assertEquals("k two", second.interestKey() + " " + second.getBody());
		assertNull(channel.readInbound());
	}
}
