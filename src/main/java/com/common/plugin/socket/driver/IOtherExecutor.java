/*
 * Fallback that MessageDriverLoop calls when no executor matches the key.
 */
package com.common.plugin.socket.driver;

public interface IOtherExecutor {
    void execute(IRequest request) throws Exception;
}
