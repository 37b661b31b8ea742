/*
 * Groups one socket's config and Netty channel with a JSON map of per-channel values.
 */
package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.socket.config.SocketConfigItem;

import io.netty.channel.Channel;

import org.json.JSONObject;

public record ChannelData(SocketConfigItem config, Channel channel, JSONObject data) {
}
