package com.common.plugin.socket.driver;

/**
 * registerKey is matched against IMessage.interestKey to route requests here.
 */
public interface IExecutor {
	/**
	 * 注册消息
	 * @return
	 */
	public String registerKey();
	/**
	 * 执行
	 * @param request
	 */
	void execute(IRequest request) throws Exception;
}
