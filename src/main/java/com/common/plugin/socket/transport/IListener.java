/*
 * Server connection lifecycle and read callbacks, passed to NettyServerHandler; the listener may
 * be null.
 */
package com.common.plugin.socket.transport;

import com.common.plugin.socket.driver.IRequest;

import io.netty.channel.ChannelHandlerContext;

public interface IListener {

	void channelActive(ChannelHandlerContext ctx);

	void channelInactive(ChannelHandlerContext ctx);
	
	void channelRead(ChannelHandlerContext ctx,IRequest request);
}
