package com.common.plugin.socket.config;

public class ServerProperties {
	private Integer bindPort = 19999;
	private String bindIp = "0.0.0.0";
	
	/**
	 * Returns the same values as the field initializers; the short FbpSocketServer constructor
	 * uses it.
	 */
	public static ServerProperties defaultProperties(){
		ServerProperties properties = new ServerProperties();
		properties.bindPort = 19999;
		properties.bindIp = "0.0.0.0";
		return properties;
	}

	public Integer getBindPort() {
		return bindPort;
	}

	public void setBindPort(Integer bindPort) {
		this.bindPort = bindPort;
	}

	public String getBindIp() {
		return bindIp;
	}

	public void setBindIp(String bindIp) {
		this.bindIp = bindIp;
	}
}
