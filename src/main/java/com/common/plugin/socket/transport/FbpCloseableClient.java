/*
 * Connects a single TCP client through Netty to the remote address in the properties, and routes
 * every decoded inbound message through NettyClientHandler into the MessageDriverLoop. run()
 * builds the bootstrap and connects, waiting up to the configured timeout. restart() reconnects
 * using that same bootstrap, so run() must be called first. The connected channel stays in the
 * channel field until stop() closes it, and test() performs one run() followed by stop() to check
 * that the remote end is reachable.
 */
package com.common.plugin.socket.transport;

import com.common.plugin.socket.config.ClientProperties;
import com.common.plugin.socket.driver.MessageDriverLoop;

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

public class FbpCloseableClient {

	private final static Logger log = LoggerFactory.getLogger(FbpCloseableClient.class);
	
	private ClientProperties properties;
	private MessageDriverLoop loop;
	private ICodec codec;
	
	/**
	 * With 8 processors this gives 9 threads; with 40 processors it is capped at 32.
	 */
	private final static int DEFAULT_IO_THREADS = Math.min(Runtime.getRuntime().availableProcessors() + 1, 32);
	/**
	 * The group is static, so every client instance shares these daemon threads. stop() closes
	 * only the channel and never this group.
	 */
	private static final NioEventLoopGroup nioEventLoopGroup = new NioEventLoopGroup(DEFAULT_IO_THREADS, new DefaultThreadFactory("NettyClientWorker", true));
	//客户端连接
	private Bootstrap bootstrap;
	private Channel channel;
	
	public FbpCloseableClient(ICodec codec,MessageDriverLoop loop,String remoteIp,int remotePort){
		this.properties = ClientProperties.defaultProperties(remoteIp, remotePort);
		this.codec = codec;
		this.loop = loop;
	}
	
	public FbpCloseableClient(ClientProperties properties,MessageDriverLoop loop,ICodec codec){
		this.properties = properties;
		this.codec = codec;
		this.loop = loop;
	}
	
	public Bootstrap getBootstrap(){
		return this.bootstrap;
	}
	
	public Channel getChannel(){
		return channel;
	}
	
	public boolean run() {
		bootstrap = new Bootstrap();
		bootstrap.group(nioEventLoopGroup)
		        .option(ChannelOption.SO_KEEPALIVE, true)
		        .option(ChannelOption.TCP_NODELAY, true)
		        .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
		        .channel(NioSocketChannel.class);
		//超时时间，最少3秒
		if(properties.getTimeout()<3000){
			bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000);
		}else{
			bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, properties.getTimeout());
		}
		
		// One handler instance serves every channel this bootstrap creates, which its Sharable
		// annotation allows, while each channel gets its own codec adapter.
		final NettyClientHandler clientHandler = new NettyClientHandler(loop);
		
		bootstrap.handler(new ChannelInitializer<NioSocketChannel>() {

			@Override
			protected void initChannel(NioSocketChannel ch) throws Exception {
				NettyCodecAdapter adapter = new NettyCodecAdapter(codec);
				ch.pipeline()
						.addLast("decoder", adapter.getInternalDecoder())
						.addLast("encoder", adapter.getInternalEncoder())
						.addLast("handler", clientHandler);
			}
			
		});
		
		// The client binds locally only when both an explicit IP and a port other than -1 are set;
		// otherwise the operating system chooses the local address.
		if(!"0.0.0.0".equals(properties.getBindIp()) && properties.getBindPort() != -1){
			bootstrap.localAddress(properties.getBindIp(), properties.getBindPort());
		}
		ChannelFuture channelFuture = bootstrap.connect(properties.getRemoteIp(), properties.getRemotePort());
		log.info("client starting ....");
		// This wait uses the unclamped timeout. With a timeout of 1000, it returns after 1000 ms
		// even though the connect may run for up to 3000 ms, and a future that is still pending
		// then counts as a failure.
		channelFuture.awaitUninterruptibly(properties.getTimeout(), TimeUnit.MILLISECONDS);
		if(channelFuture.isSuccess() && channelFuture.cause() == null){
			this.channel = channelFuture.channel();
			log.info("client has started, remote:"+properties.getRemoteIp()+",port:"+properties.getRemotePort());
			return true;
		}else{
			// Cancelling stops an attempt that is still pending, and any channel already created
			// is then closed, so a failed run leaves no socket open.
			channelFuture.cancel(true);
		}
		if(channelFuture.channel() != null){
			channelFuture.channel().close().syncUninterruptibly();
		}
		return false;
	}
	
	public boolean restart(){
		// This needs the bootstrap built by run(); without it the dereference throws
		// NullPointerException. On success the channel field is replaced without the old channel
		// being closed here.
		if(!"0.0.0.0".equals(properties.getBindIp()) && properties.getBindPort() != -1){
			bootstrap.localAddress(properties.getBindIp(), properties.getBindPort());
		}
		ChannelFuture channelFuture = bootstrap.connect(properties.getRemoteIp(), properties.getRemotePort());
		log.info("client starting ....");
		channelFuture.awaitUninterruptibly(properties.getTimeout(), TimeUnit.MILLISECONDS);
		if(channelFuture.isSuccess() && channelFuture.cause() == null){
			this.channel = channelFuture.channel();
			log.info("client has started, remote:"+properties.getRemoteIp()+",port:"+properties.getRemotePort());
			return true;
		}else{
			channelFuture.cancel(true);
		}
		if(channelFuture.channel() != null){
			channelFuture.channel().close().syncUninterruptibly();
		}
		return false;
	}
	
	/**
	 * Returns the result of run(); any exception is logged and reported as false. The finally
	 * block closes the connection in both cases.
	 */
	public boolean test(){
		try {
			return run();
		} catch (Exception e) {
			log.error("connect error !",e);
		}finally{
			stop();
		}
		return false;
	}
	
	public void stop(){
		// For a client that never connected, or whose channel is already inactive, this does
		// nothing.
		if(channel != null && channel.isActive()){
			this.channel.close().syncUninterruptibly();
		}
	}
}
