/*
 * Splits newline-terminated bytes into LineMessage objects, reporting partial, empty and malformed
 * lines with the library's marker messages. Encoding writes whatever bytes the IStruct produces.
 */
package com.common.plugin.socket.example;

import com.common.plugin.socket.driver.IMessage;
import com.common.plugin.socket.transport.FilterdDataMessage;
import com.common.plugin.socket.transport.ICodec;
import com.common.plugin.socket.transport.IStruct;
import com.common.plugin.socket.transport.InvaildDataMessage;
import com.common.plugin.socket.transport.NeedMoreByteMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;

/**
 * The example's line protocol: "KEY body\n" decodes to a LineMessage under KEY.
 */
public class LineCodec implements ICodec {

	@Override
	public IMessage decode(ChannelHandlerContext ctx, ByteBuf in) {
		// Searches only the unread bytes. With no newline yet, nothing is consumed and
		// NeedMoreByteMessage asks for more input.
		int end = in.indexOf(in.readerIndex(), in.writerIndex(), (byte) '\n');
		if (end < 0) {
			return NeedMoreByteMessage.getInstance();
		}
		String line = in.readCharSequence(end - in.readerIndex(), StandardCharsets.UTF_8).toString();
		// Consumes the newline so the next call starts at the following line.
		in.skipBytes(1);
		if (line.isEmpty()) {
			return FilterdDataMessage.getInstance();
		}
		int space = line.indexOf(' ');
		// Rejects a missing key and an empty body: "bad" gives -1, " x" gives 0, and "k " gives 1,
		// which equals length - 1.
		if (space < 1 || space == line.length() - 1) {
			return InvaildDataMessage.getInstance();
		}
		return new LineMessage(line.substring(0, space), line.substring(space + 1));
	}

	@Override
	public void encode(IStruct iStruct, ByteBuf byteBuf, ByteBufAllocator allocator) {
		byteBuf.writeBytes(iStruct.message2Byte(allocator));
	}
}
