/*
 * A single handler shared by all accepted channels. It tracks live connections by remote address
 * and tells an optional IListener about connects, disconnects and reads. Each decoded message is
 * wrapped with its context in an IRequest and queued on a MessageDriverLoop. Writes pass straight
 * through, and any pipeline exception is logged and closes the channel.
 */
package com.common.plugin.socket.transport;

import com.common.plugin.socket.driver.IMessage;
import com.common.plugin.socket.driver.IRequest;
import com.common.plugin.socket.driver.MessageDriverLoop;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class NettyServerHandler extends ChannelDuplexHandler {

    private static final Logger log = LoggerFactory.getLogger(NettyServerHandler.class);

    /**
     * Keyed by NettyUtils.toAddressString of the remote address. It is a concurrent map because
     * the one shared handler runs on many event-loop threads. getChannels returns this map itself,
     * not a copy.
     */
    private final Map<String,Channel> channels = new ConcurrentHashMap<>();

    private IListener listener;

    private MessageDriverLoop loop;

    public NettyServerHandler(IListener listener,MessageDriverLoop loop) {
        this.listener = listener;
        this.loop = loop;
    }

    public Map<String, Channel> getChannels() {
        return channels;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        InetSocketAddress   address = (InetSocketAddress) ctx.channel().remoteAddress();
        log.info( "新的客户端连接:" + address.getAddress().getHostAddress() + ":" + address.getPort());
        // The channel is registered before the listener runs, so the listener already finds it in
        // the map.
        channels.put(NettyUtils.toAddressString(address), ctx.channel());
        if(listener != null) {
            listener.channelActive(ctx);
        }
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        InetSocketAddress   address = (InetSocketAddress) ctx.channel().remoteAddress();
        log.info("客户端失去连接:" + address.getAddress().getHostAddress() + ":" + address.getPort());
        // This removal also runs after the close in exceptionCaught, because closing an active
        // channel fires channelInactive.
        channels.remove(NettyUtils.toAddressString(address));
        if(listener != null) {
            listener.channelInactive(ctx);
        }
        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The cast relies on the decoder ahead in the pipeline emitting only IMessage objects.
        IMessage message = (IMessage) msg;
        IRequest request =new IRequest(message,ctx);
        if(listener != null) {
            listener.channelRead(ctx,request);
        }
        // The listener sees the request first, then it is queued for the driver loop. The message
        // is not passed further down the pipeline.
        loop.putMessage(request);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {

        ctx.write(msg,promise);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        log.error("io exception!", cause);
        ctx.channel().close();
    }

}
