/*
 * Keeps a static registry from channel id to ChannelData and finds the current channel through a
 * scoped value. Code running while that id is bound can read the socket's config or reply on its
 * channel. Entries are stored with add and looked up by the bound id.
 */
package com.af.v4.system.common.socket.core.client;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientManager {

    /** Key of the current datagram's sender in a UDP channel's data */
    public static final String SENDER = "sender";

    /**
     * get throws when no id is bound in the current scope, so getChannelData, getConfig and send
     * work only inside such a scope. A bound id that was never added gives null data.
     */
    private static final ScopedValue<String> CHANNEL_ID = ScopedValue.newInstance();
    private static final Map<String, ChannelData> CHANNELS = new ConcurrentHashMap<>();

    public static ScopedValue<String> getChannelScopedValue() {
        return CHANNEL_ID;
    }

    public static void add(String channelId, ChannelData channelData) {
        CHANNELS.put(channelId, channelData);
    }

    public static ChannelData getChannelData() {
        return CHANNELS.get(CHANNEL_ID.get());
    }

    public static SocketConfigItem getConfig() {
        return getChannelData().config();
    }

    public static void send(String msg) {
        final ChannelData channelData = getChannelData();
        final Channel channel = channelData.channel();
        final ByteBuf buf = Unpooled.copiedBuffer(msg, StandardCharsets.UTF_8);
        // A TCP channel takes the UTF-8 bytes as they are. A datagram channel needs a packet
        // addressed to the SENDER value, which holds the last datagram's sender.
        channel.writeAndFlush(channel instanceof DatagramChannel
                ? new DatagramPacket(buf, (InetSocketAddress) channelData.data().get(SENDER)) : buf);
    }
}
