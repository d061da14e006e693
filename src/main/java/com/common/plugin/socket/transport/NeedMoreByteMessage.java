/*
 * Shared singleton marker for an incomplete frame. The private constructor keeps it the only
 * instance, so checking identity against getInstance() is enough, and interestKey() throws
 * UnsupportedOperationException.
 */
package com.common.plugin.socket.transport;

import com.common.plugin.socket.driver.IMessage;

/**
 * 解码器监测到该次的消息收到的数据不够解析，需要下次数据包进行解析
 */
public class NeedMoreByteMessage implements IMessage{

	private static NeedMoreByteMessage _instance = new NeedMoreByteMessage();
	
	private NeedMoreByteMessage(){}
	
	public static NeedMoreByteMessage getInstance(){
		return _instance;
	}
	@Override
	public String interestKey() {
		throw new UnsupportedOperationException("不支持的操作");
	}
}
