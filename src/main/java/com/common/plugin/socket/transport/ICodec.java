/*
 * Converts between bytes and messages; NettyCodecAdapter wraps it into each channel's decoder and
 * encoder on both the client and the server.
 */
package com.common.plugin.socket.transport;

import com.common.plugin.socket.driver.IMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;

public interface ICodec {

	/**
	 * 从缓冲区解码一条消息
	 * @param ctx
	 * @param in
	 * @return
	 */
	IMessage decode(ChannelHandlerContext ctx, ByteBuf in);

	void encode(IStruct iStruct, ByteBuf byteBuf, ByteBufAllocator allocator);
}
