/*
 * A key and a body that serve both as the decoded message and as the encodable reply, so an
 * executor can write one straight to a channel.
 */
package com.common.plugin.socket.example;

import com.common.plugin.socket.driver.IMessage;
import com.common.plugin.socket.transport.IStruct;

import io.netty.buffer.ByteBufAllocator;

import java.nio.charset.StandardCharsets;

/**
 * One line of the example protocol: "KEY body\n".
 */
public class LineMessage implements IMessage, IStruct {

	private final String key;

	private final String body;

	public LineMessage(String key, String body) {
		this.key = key;
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String interestKey() {
		return key;
	}

	@Override
	public byte[] message2Byte(ByteBufAllocator bb) {
		// The body may hold spaces; on decode only the first space separates it from the key.
		return (key + " " + body + "\n").getBytes(StandardCharsets.UTF_8);
	}
}
