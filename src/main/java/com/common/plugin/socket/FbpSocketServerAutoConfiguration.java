/*
 * Spring configuration that wires the socket plugin. It imports ExecutorRegistar and both property
 * classes, and provides a one-thread MessageDriverLoop unless the application defines its own. It
 * builds a server, a client or both, which share that loop and the application's ICodec bean. The
 * server needs tg.socket.server.enable=true, which creates the ThreadFactory bean that its server
 * bean depends on; the client needs tg.socket.client.enable=true. The beans are only constructed
 * here, and nothing in this class calls run().
 */
package com.common.plugin.socket;

import com.common.plugin.socket.config.ClientProperties;
import com.common.plugin.socket.config.SpringServerProperties;
import com.common.plugin.socket.driver.MessageDriverLoop;
import com.common.plugin.socket.transport.FbpCloseableClient;
import com.common.plugin.socket.transport.FbpSocketServer;
import com.common.plugin.socket.transport.ICodec;
import com.common.plugin.socket.transport.IListener;
import com.common.plugin.socket.transport.ThreadFactory;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(value={ExecutorRegistar.class,SpringServerProperties.class,ClientProperties.class})
public class FbpSocketServerAutoConfiguration {
	
	// Because of ConditionalOnMissingBean, the application can supply its own loop, for example
	// one with more threads or an IOtherExecutor fallback.
	@Bean
	@ConditionalOnMissingBean
	public MessageDriverLoop messageDriverLoop(){
		return new MessageDriverLoop();
	}
	
	@Bean
	@ConditionalOnProperty(prefix = "tg.socket.server", value = { "enable" }, havingValue = "true", matchIfMissing = false)
	public ThreadFactory threadFactory(SpringServerProperties serverProperties){
		// The boss group has a single accept thread and the worker group has one thread per
		// available processor, for example 8 on an 8-core machine. All of these threads are
		// daemons, so they do not keep the JVM alive.
		NioEventLoopGroup bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("NettyServerBoss", true));
        NioEventLoopGroup workerGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors(), new DefaultThreadFactory("NettyServerWork", true));
        return new ThreadFactory(bossGroup, workerGroup);
	}
	
	@Bean
	@ConditionalOnBean(ThreadFactory.class)
	@ConditionalOnMissingBean
	public FbpSocketServer fbpSocketServer(SpringServerProperties serverProperties,MessageDriverLoop messageDriverLoop
			,ICodec codec,ObjectProvider<IListener> listenerProvider,ThreadFactory threadFactory){
		// getIfAvailable returns null when no IListener bean exists, and the server is then built
		// with a null listener.
		return new FbpSocketServer(serverProperties,messageDriverLoop, codec, listenerProvider.getIfAvailable(), threadFactory.getBossGroup(), threadFactory.getWorkerGroup());
	}
	
	@Bean
	@ConditionalOnProperty(prefix = "tg.socket.client", value = { "enable" }, havingValue = "true", matchIfMissing = false)
	@ConditionalOnMissingBean
	public FbpCloseableClient fbpCloseableClient(ClientProperties clientProperties,MessageDriverLoop messageDriverLoop,ICodec codec){
		// The client shares the server's MessageDriverLoop, so replies it receives are dispatched
		// by the same executors.
		return new FbpCloseableClient(clientProperties, messageDriverLoop, codec);
	}
	
}
