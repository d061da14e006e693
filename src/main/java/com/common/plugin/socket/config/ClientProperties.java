/*
 * Holds a client's connection settings, filled either by Spring from configuration or by
 * defaultProperties for a given remote host and port. Clients read the remote address, the
 * optional local bind address and the two timeouts from it.
 */
package com.common.plugin.socket.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Binds tg.socket.client.* and keeps the defaults when a key is unset. The clients bind locally only
 * when bindIp is not 0.0.0.0 and bindPort is not -1. Both timeouts are in milliseconds.
 */
@Component
@ConfigurationProperties(prefix="tg.socket.client")
public class ClientProperties {
	private String remoteIp;
	private Integer remotePort;
	private String bindIp = "0.0.0.0";
	private Integer bindPort = -1;
	private Integer timeout = 3000;
	private Integer readoutTimeout = 3000;

	public static ClientProperties defaultProperties(String remoteIp, int remotePort){
		ClientProperties properties = new ClientProperties();
		properties.remoteIp = remoteIp;
		properties.remotePort = remotePort;
		return properties;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	public Integer getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(Integer remotePort) {
		this.remotePort = remotePort;
	}

	public String getBindIp() {
		return bindIp;
	}

	public void setBindIp(String bindIp) {
		this.bindIp = bindIp;
	}

	public Integer getBindPort() {
		return bindPort;
	}

	public void setBindPort(Integer bindPort) {
		this.bindPort = bindPort;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public Integer getReadoutTimeout() {
		return readoutTimeout;
	}

	public void setReadoutTimeout(Integer readoutTimeout) {
		this.readoutTimeout = readoutTimeout;
	}
}
