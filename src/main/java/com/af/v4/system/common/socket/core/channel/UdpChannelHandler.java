package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

public class UdpChannelHandler extends AbstractChannelHandler<DatagramPacket> {

    @Override
    protected void read(ChannelHandlerContext ctx, DatagramPacket packet) {
        // Kept first, so that a reply or an ERROR notice goes back to this sender
        ClientManager.getChannelData().data().put(ClientManager.SENDER, packet.sender());
        final Object result = runBusiness(packet.content(), packet.sender().toString());
        if (result != null) {
            ClientManager.send(result.toString());
        }
    }
}
