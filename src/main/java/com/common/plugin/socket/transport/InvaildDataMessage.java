/*
 * Shared singleton marker for a malformed packet. It has no key, so interestKey() throws
 * UnsupportedOperationException instead of naming an executor.
 */
package com.common.plugin.socket.transport;

import com.common.plugin.socket.driver.IMessage;

/**
 * 封包错误
 */
public class InvaildDataMessage implements IMessage {
	private static InvaildDataMessage _instance = new InvaildDataMessage();
	
	private InvaildDataMessage(){}
	
	public static InvaildDataMessage getInstance(){
		return _instance;
	}
	@Override  
	public String interestKey() {
		throw new UnsupportedOperationException("不支持的操作");
	}

}
