/*
 * Sends one request over a fresh TCP connection, waits for one reply, then closes the connection.
 * Each call to run builds a new Bootstrap on a static NioEventLoopGroup shared by every instance.
 * sendMessage then stores a OneByOneMessage slot on the channel for OneByOneNettyClientHandler to
 * fill. It writes the request and blocks on the slot's latch until the reply arrives or the read
 * timeout passes. test only checks that a connection can be opened. bootstrap and channel are
 * instance fields overwritten on each call, so calls on one instance must not overlap.
 */
package com.common.plugin.socket.transport;

import com.common.plugin.socket.config.ClientProperties;
import com.common.plugin.socket.driver.IMessage;
import com.common.plugin.socket.driver.OneByOneMessage;
import com.common.plugin.socket.exception.RequestExecuteException;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一次只发送一个请求，请求完成之后连接自动关闭。
 */
public class OneByOneClient {

    private ClientProperties  properties;

    private ICodec codec;

    private static final Logger log = LoggerFactory.getLogger(OneByOneClient.class);

    /**
     * This is the processor count plus one, capped at 32. For example, 8 cores give 9 threads and
     * 40 cores give 32.
     */
    private static final int DEFAULT_IO_THREADS = Math.min(Runtime.getRuntime().availableProcessors() + 1, 32);

    /**
     * The group uses daemon threads and is never shut down here, so it does not keep the JVM
     * alive.
     */
    private static final NioEventLoopGroup nioEventLoopGroup = new NioEventLoopGroup(DEFAULT_IO_THREADS, new DefaultThreadFactory("NettyClientWorker", true));

    private Bootstrap bootstrap;

    private Channel channel;

    public OneByOneClient(ICodec codec,String remoteIp,int remotePort) {
        this.properties = ClientProperties.defaultProperties(remoteIp,remotePort);
        this.codec = codec;
    }

    public OneByOneClient(ClientProperties properties,ICodec codec) {
       this.properties = properties;
       this.codec = codec;
    }

    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    public Channel getChannel() {
        return channel;
    }

    private boolean run() {
        this.bootstrap = new Bootstrap();
        bootstrap.group(nioEventLoopGroup)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY,true)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .channel(NioSocketChannel.class);
        // The connect timeout is at least 3000 ms. A configured 1000 becomes 3000, while 5000
        // stays 5000.
        if(properties.getTimeout() < 3000) {
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000);
        } else {
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, properties.getTimeout());
        }
        // One handler instance serves every channel this bootstrap makes. It is Sharable and keeps
        // its per-request state in a channel attribute.
        final OneByOneNettyClientHandler clientHandler = new OneByOneNettyClientHandler();
        bootstrap.handler(new ChannelInitializer<NioSocketChannel>() {
            @Override
            protected void initChannel(NioSocketChannel ch) throws Exception {
                // A new adapter is made per channel because ByteToMessageDecoder buffers bytes per
                // channel and cannot be shared.
                NettyCodecAdapter adapter = new NettyCodecAdapter(codec);
                ch.pipeline()
                        .addLast("decoder", adapter.getInternalDecoder())
                        .addLast("encoder", adapter.getInternalEncoder())
                        .addLast("handler", clientHandler);
            }
        });

        if (!"0.0.0.0".equals(properties.getBindIp()) && properties.getBindPort() != -1) {
            bootstrap.localAddress(properties.getBindIp(), properties.getBindPort());
        }
        ChannelFuture channelFuture = bootstrap.connect(properties.getRemoteIp(), properties.getRemotePort());
        log.info("client starting ....");
        // The wait uses the raw timeout. With 1000 configured, it gives up after 1000 ms even
        // though the connect option allows 3000.
        channelFuture.awaitUninterruptibly(properties.getTimeout(), TimeUnit.MILLISECONDS);
        if (channelFuture.isSuccess() && channelFuture.cause() == null) {
            channel =  channelFuture.channel();
            log.info("client has started, remote:" + properties.getRemoteIp() + ",port:" + properties.getRemotePort());
            return true;
        } else {
            // On failure or timeout, the pending connect is cancelled and any partly opened
            // channel is closed.
            channelFuture.cancel(true);
            if (channelFuture.channel() != null) {
                channelFuture.channel().close().syncUninterruptibly();
            }
        }
        return false;
    }

    /**
     * Reports whether a connection can be made. The connection is always closed in finally, and
     * any exception yields false.
     */
    public boolean test() {
        try {
            return run();
        } catch (Exception ex) {
           log.error("connect error !" , ex);
        } finally {
            stop();
        }
        return false;
    }

    /**
     * Returns the reply or throws RequestExecuteException. 请求超时 means no reply arrived within
     * getReadoutTimeout ms. 无法打开连接 means connecting or writing failed. Any other exception is
     * wrapped.
     */
    public IMessage sendMessage(IMessage request)  {
        try {
            if(run() && channel != null && channel.isActive()) {
                // The slot is set before the write, so a reply that comes back at once finds it.
                OneByOneMessage response = new OneByOneMessage();
                channel.attr(OneByOneNettyClientHandler.key).set(response);
                ChannelFuture channelFuture = channel.writeAndFlush(request).syncUninterruptibly();
                if(channelFuture.cause() == null) {
                    // await returns false on timeout instead of throwing, so the null-response
                    // check below is what detects the timeout.
                    response.getLatch().await(properties.getReadoutTimeout(), TimeUnit.MILLISECONDS);
                    if(response.getResponse() == null) {
                        throw new RequestExecuteException("请求超时");
                    } else {
                        return response.getResponse();
                    }
                }
            }
            throw new RequestExecuteException("无法打开连接");
        } catch (Exception ex) {
            log.error("send request error",ex);
            // An existing RequestExecuteException is rethrown as is, so its message is not wrapped
            // a second time.
            if(ex instanceof RequestExecuteException) {
                throw RequestExecuteException.class.cast(ex);
            } else {
                throw new RequestExecuteException("request error" ,ex);
            }
        } finally {
          // The connection is closed in every outcome, whether the reply came, timed out or
          // failed.
          stop();
        }

    }

    /**
     * Blocks until the close completes. A channel that is null or already inactive is left alone.
     */
    private void stop() {
        if(channel != null && channel.isActive()) {
            channel.close().awaitUninterruptibly();
        }
    }

}
