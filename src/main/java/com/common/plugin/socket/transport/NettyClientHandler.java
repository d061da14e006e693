/*
 * Client-side pipeline handler that wraps each decoded message and its context in an IRequest and
 * queues it on the MessageDriverLoop, so executors run off the Netty IO thread; writes pass
 * straight through.
 */
package com.common.plugin.socket.transport;

import com.common.plugin.socket.driver.IMessage;
import com.common.plugin.socket.driver.IRequest;
import com.common.plugin.socket.driver.MessageDriverLoop;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

@ChannelHandler.Sharable
public class NettyClientHandler extends ChannelDuplexHandler {

	private MessageDriverLoop loop;
	
	public NettyClientHandler(MessageDriverLoop loop){
		this.loop = loop;
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// The cast assumes the decoder emitted an IMessage; any other object throws
		// ClassCastException here.
		IMessage message = (IMessage) msg;
		
		loop.putMessage(new IRequest(message,ctx));
	}
	
	public void write(ChannelHandlerContext ctx,Object msg, ChannelPromise promise) throws Exception{
		ctx.write(msg, promise);
	}

	public MessageDriverLoop getLoop() {
		return loop;
	}

	public void setLoop(MessageDriverLoop loop) {
		this.loop = loop;
	}
}
