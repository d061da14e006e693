/*
 * Spring-bound ServerProperties whose bindPort and bindIp are filled from tg.socket.server
 * settings; any value that is not set keeps its default.
 */
package com.common.plugin.socket.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix="tg.socket.server")
public class SpringServerProperties extends ServerProperties{
	
}
