/*
 * Delivers a reply to the caller blocked in OneByOneClient.sendMessage. It fills the
 * OneByOneMessage stored under a channel attribute and releases its latch. Writes pass straight
 * through.
 */
package com.common.plugin.socket.transport;

import com.common.plugin.socket.driver.IMessage;
import com.common.plugin.socket.driver.OneByOneMessage;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.AttributeKey;

@ChannelHandler.Sharable
public class OneByOneNettyClientHandler extends ChannelDuplexHandler {

    /**
     * AttributeKey.valueOf returns the same key for the same name, so client and handler share
     * this one slot.
     */
    public static final AttributeKey<OneByOneMessage> key = AttributeKey.valueOf("oneByOne");

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        IMessage message = (IMessage) msg;
        // getAndSet(null) takes the slot exactly once. Only the first reply fills it; later reads
        // on the same channel are dropped.
        OneByOneMessage oneByOneMessage = ctx.channel().attr(key).getAndSet(null);
        if(oneByOneMessage != null) {
            // The response is set before countDown, so the caller woken by the latch finds it.
            oneByOneMessage.setResponse(message);
            oneByOneMessage.getLatch().countDown();
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        ctx.write(msg,promise);
    }

}
