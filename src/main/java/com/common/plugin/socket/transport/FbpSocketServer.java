/*
 * Runs a Netty TCP server on the configured bind address. Every accepted connection gets a
 * decoder, an encoder and the one shared NettyServerHandler, which receives the listener and the
 * MessageDriverLoop. run() binds and keeps the server channel; stop() stops the message loop and
 * then closes that channel. getChannels() reports the active client connections from the handler's
 * map and removes closed ones from it.
 */
package com.common.plugin.socket.transport;

import com.common.plugin.socket.config.ServerProperties;
import com.common.plugin.socket.driver.MessageDriverLoop;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FbpSocketServer {

	private ServerProperties properties;
	
	private MessageDriverLoop loop;
	private ICodec codec;
	private IListener listener;
	
	private final static Logger log = LoggerFactory.getLogger(FbpSocketServer.class);
	//服务器端连接
	private ServerBootstrap bootstrap;
	
	/**
	 * Uses port 19999 on 0.0.0.0.
	 */
	public FbpSocketServer(MessageDriverLoop loop,ICodec codec,IListener listener,NioEventLoopGroup bossGroup,NioEventLoopGroup workerGroup){
		this(ServerProperties.defaultProperties(),loop,codec,listener,bossGroup,workerGroup);
	}
	
	public FbpSocketServer(ServerProperties properties,MessageDriverLoop loop,ICodec codec,IListener listener,NioEventLoopGroup bossGroup,NioEventLoopGroup workerGroup){
		this.properties = properties;
		this.loop = loop;
		this.codec = codec;
		this.listener = listener;
		this.bossGroup = bossGroup;
		this.workerGroup = workerGroup;
	}
	
	/**
	 * This map is empty until run() replaces it with the handler's own map, so getChannels()
	 * called before run() returns an empty set.
	 */
	private Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>();
	
	private Channel channel;
	
	private NioEventLoopGroup bossGroup;
    
    private NioEventLoopGroup workerGroup;
    
    public ServerBootstrap getBootstrap(){
    	return this.bootstrap;
    }
    
    public Channel getChannel(){
    	return channel;
    }
    
    public void run() {
		bootstrap = new ServerBootstrap();
		final NettyServerHandler serverHandler = new NettyServerHandler(listener, loop);
		// This is the same map object as the handler's, so the pruning in getChannels() also
		// removes entries from the handler's map.
		this.channels = serverHandler.getChannels();
        // The boss group accepts connections and the worker group serves them. The childOption
        // settings apply to accepted sockets, not to the listening one.
        bootstrap.group(bossGroup,workerGroup)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.TCP_NODELAY, Boolean.TRUE)
                .childOption(ChannelOption.SO_REUSEADDR ,Boolean.TRUE)
                .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .childOption(ChannelOption.SO_KEEPALIVE ,Boolean.TRUE)
                .childHandler(new ChannelInitializer<NioSocketChannel>() {
                    @Override
                    protected void initChannel(NioSocketChannel ch) throws Exception {
                    	NettyCodecAdapter adapter = new NettyCodecAdapter(codec);
                        ch.pipeline()
                                .addLast("decoder", adapter.getInternalDecoder())
                                .addLast("encoder", adapter.getInternalEncoder())
                                .addLast("handler", serverHandler);
                    }
                });
        ChannelFuture channelFuture = bootstrap.bind(properties.getBindIp(), properties.getBindPort());
        log.info("sever starting ....");
        // Blocks the calling thread until the bind attempt finishes.
        channelFuture.syncUninterruptibly();
        if(channelFuture.isSuccess()) {
        	this.channel = channelFuture.channel();
        	log.info("sever has started, ip:"+properties.getBindIp()+",port:"+properties.getBindPort());
        } else {
        	log.error("服务启动失败");
        }
    }
	
    public void stop() throws InterruptedException {
        // The loop is stopped first so its worker threads exit before the listening channel
        // closes. channel is set only by a successful run(). The event loop groups are not shut
        // down here. In the auto-configuration the client shares this loop, so its dispatch halts
        // as well.
        loop.stop();
        channel.close().await();
    }
    
    public Collection<Channel> getChannels() {
		// Each call returns a new set. A closed channel is removed from the ConcurrentHashMap
		// during iteration, using a key built from its remote address.
		Collection<Channel> chs = new HashSet<Channel>();
		
		for (Channel channel : this.channels.values()) {
			if (channel.isActive()) {
				chs.add(channel);
			} else {
				this.channels.remove(NettyUtils.toAddressString((InetSocketAddress) channel.remoteAddress()));
			}
		}
		return chs;
	}
}
