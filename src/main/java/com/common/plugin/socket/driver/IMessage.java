/*
 * Message contract; its key selects the registered IExecutor.
 */
package com.common.plugin.socket.driver;

public interface IMessage {

	/**
	 * 返回加入到命令驱动loop的key
	 * @return
	 */
	public String interestKey();
	
}
