package com.common.plugin.socket.driver;

import io.netty.channel.ChannelHandlerContext;

/**
 * One decoded message together with the channel it came in on, so an executor can answer on it.
 */
public class IRequest {

	private IMessage msg;

	private ChannelHandlerContext ctx;

	public IRequest(IMessage msg, ChannelHandlerContext ctx) {
		this.msg = msg;
		this.ctx = ctx;
	}

	public IMessage getMsg() {
		return msg;
	}

	public ChannelHandlerContext getCtx() {
		return ctx;
	}
}
