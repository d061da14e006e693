/*
 * Unchecked exception for request execution failures, with a message and an optional cause.
 */
package com.common.plugin.socket.exception;

public class RequestExecuteException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    public RequestExecuteException(String message) {
        super(message);
    }

    public RequestExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
