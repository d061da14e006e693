/*
 * Holds a boss and a worker NioEventLoopGroup supplied by the caller and passes them around
 * together. It creates no threads itself.
 */
package com.common.plugin.socket.transport;

import io.netty.channel.nio.NioEventLoopGroup;

public class ThreadFactory {

    private NioEventLoopGroup bossGroup;

    private NioEventLoopGroup workerGroup;

    public NioEventLoopGroup getBossGroup() {
        return bossGroup;
    }

    public NioEventLoopGroup getWorkerGroup() {
        return workerGroup;
    }

    public ThreadFactory(NioEventLoopGroup bossGroup, NioEventLoopGroup workerGroup) {
        this.bossGroup = bossGroup;
        this.workerGroup = workerGroup;
    }



}
