/*
 * Example Spring Boot application used by the tests. It supplies LineCodec as the ICodec bean and
 * an executor under "echo", and main starts the socket server.
 */
package com.common.plugin.socket.example;

import com.common.plugin.socket.driver.IExecutor;
import com.common.plugin.socket.driver.IRequest;
import com.common.plugin.socket.transport.FbpSocketServer;
import com.common.plugin.socket.transport.ICodec;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Starts the socket server with a line codec and one executor under "echo", which answers
 * "echoed body" on the request's own channel.
 */
@SpringBootApplication
public class ExampleApplication {

	@Bean
	public ICodec codec() {
		// The same codec frames lines for the server and for any client built from this bean.
		return new LineCodec();
	}

	@Bean
	public IExecutor echoExecutor() {
		return new IExecutor() {
			@Override
			public String registerKey() {
				return "echo";
			}

			@Override
			public void execute(IRequest request) {
				LineMessage message = (LineMessage) request.getMsg();
				request.getCtx().writeAndFlush(new LineMessage("echoed", message.getBody()));
			}
		};
	}

	public static void main(String[] args) {
		SpringApplication application = new SpringApplication(ExampleApplication.class);
		// Default properties apply only when no other source sets the key, so the server is on
		// unless the arguments or configuration turn it off.
		application.setDefaultProperties(Map.of("tg.socket.server.enable", "true"));
		application.run(args).getBean(FbpSocketServer.class).run();
	}
}
