/*
 * Runs the business logic on the bytes of each read from an accepted TCP connection and passes the
 * remote address along. A non-null result is written back as text through ClientManager.
 */
package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

public class TcpChannelHandler extends AbstractChannelHandler<ByteBuf> {

    @Override
    protected void read(ChannelHandlerContext ctx, ByteBuf val) {
        final Object result = runBusiness(val, String.valueOf(ctx.channel().remoteAddress()));
        if (result != null) {
            ClientManager.send(result.toString());
        }
    }
}
