/*
 * Bridges an ICodec into a Netty pipeline. The encoder hands each outgoing IStruct to the codec
 * together with the channel's allocator. The decoder keeps asking the codec for messages while
 * input bytes remain. Identity checks against singleton messages steer that loop:
 * NeedMoreByteMessage rewinds and waits for more data, while FilterdDataMessage and
 * InvaildDataMessage are consumed but dropped. Both handlers use the one codec given to the
 * constructor.
 */
package com.common.plugin.socket.transport;

import com.common.plugin.socket.driver.IMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.List;

public class NettyCodecAdapter {

    private final  InternalEncoder internalEncoder =  new InternalEncoder();

    private final  InternalDecoder internalDecoder = new InternalDecoder();


    public InternalEncoder getInternalEncoder() {
        return internalEncoder;
    }

    public InternalDecoder getInternalDecoder() {
        return internalDecoder;
    }

    private ICodec codec;

    public NettyCodecAdapter(ICodec codec) {
        this.codec = codec;
    }

    private class InternalEncoder extends MessageToByteEncoder<IStruct> {

        @Override
        protected void encode(ChannelHandlerContext ctx, IStruct msg, ByteBuf out) throws Exception {
            codec.encode(msg, out, ctx.alloc());
        }
    }

    private class  InternalDecoder extends ByteToMessageDecoder {


        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf input, List<Object> out) throws Exception {
            // Several frames may already sit in the buffer, so the loop keeps decoding until no
            // readable bytes remain.
            do {
                 // The mark lets a partial frame be rewound, so ByteToMessageDecoder keeps those
                 // bytes and calls decode again when more arrive.
                 input.markReaderIndex();
                IMessage msg = codec.decode(ctx, input);
                if (msg == NeedMoreByteMessage.getInstance()) {
                    input.resetReaderIndex();
                    return ;
                } else {
                    // Only real messages reach the next handler; the bytes behind the two discard
                    // singletons stay consumed.
                    if (msg != FilterdDataMessage.getInstance() && msg != InvaildDataMessage.getInstance()) {
                        out.add(msg);
                    }
                }
            } while (input.isReadable());
        }

    }


}
