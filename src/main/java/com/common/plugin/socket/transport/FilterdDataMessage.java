/*
 * Shared singleton marker for data that should be skipped; the private constructor keeps it the
 * only instance.
 */
package com.common.plugin.socket.transport;

import com.common.plugin.socket.driver.IMessage;

/**
 * 解码器监测到该次的消息需要过滤
 */
public class FilterdDataMessage implements IMessage{

	private static FilterdDataMessage _instance = new FilterdDataMessage();
	
	private FilterdDataMessage(){}
	
	public static FilterdDataMessage getInstance(){
		return _instance;
	}
	/**
	 * It has no key. If this marker reaches MessageDriverLoop, the throw is caught there and
	 * logged as a main loop error.
	 */
	@Override
	public String interestKey() {
		throw new UnsupportedOperationException("不支持的操作");
	}
}
