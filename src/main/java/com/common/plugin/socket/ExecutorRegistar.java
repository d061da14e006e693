/*
 * Starts message dispatch once Spring has injected the application context. It collects every
 * IExecutor bean and, if there is at least one, starts the MessageDriverLoop bean and registers
 * each executor under its registerKey(). With no executors the loop is not started here.
 */
package com.common.plugin.socket;

import com.common.plugin.socket.driver.IExecutor;
import com.common.plugin.socket.driver.MessageDriverLoop;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ExecutorRegistar implements ApplicationContextAware,InitializingBean{
	private ApplicationContext applicationContext;
	private static final Logger log = LoggerFactory.getLogger(ExecutorRegistar.class);
	@Override
	public void afterPropertiesSet() throws Exception {
		Map<String,IExecutor> beanMap = applicationContext.getBeansOfType(IExecutor.class);
		if(beanMap.isEmpty()){
			return;
		}
		MessageDriverLoop loop = applicationContext.getBean(MessageDriverLoop.class);
		if(loop != null){
			// The loop starts before registration, so a request that arrives in between finds no
			// executor and goes to the fallback or is logged as unknown.
			loop.start();
			for (IExecutor executor : beanMap.values()) {
				log.info("注册消息:" + executor.registerKey());
				// register returns false for a key that is already taken and the result is
				// ignored, so the first executor with a key keeps it.
				loop.register(executor);
			}
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

}
