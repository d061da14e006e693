/*
 * Outgoing structure that serializes itself to bytes, given an allocator.
 */
package com.common.plugin.socket.transport;

import io.netty.buffer.ByteBufAllocator;

public interface IStruct {
	byte[] message2Byte(ByteBufAllocator bb);
}
