/*
 * Opens one Netty server for each configured socket item once the Spring application has started.
 * Spring binds the socket.items list through setItems before start runs. start records each item
 * in a static map keyed by port, then binds either a UDP datagram channel or a TCP server socket
 * on that port. Every channel gets the same pipeline: an idle-read watcher followed by a newly
 * created protocol handler.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.TcpChannelHandler;
import com.af.v4.system.common.socket.core.channel.UdpChannelHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("socket")
public class SocketServerManager {

    /**
     * start fills this map, so a lookup made before startup, or for a port with no item, gives
     * null. A repeated port replaces the earlier item.
     */
    private static final Map<String, SocketConfigItem> CONFIG_ITEMS = new ConcurrentHashMap<>();

    /**
     * The list is empty by default, so start binds nothing when socket.items is not configured.
     */
    private List<SocketConfigItem> items = List.of();

    public static SocketConfigItem getSocketConfigItemByPort(String port) {
        return CONFIG_ITEMS.get(port);
    }

    public void setItems(List<SocketConfigItem> items) {
        this.items = items;
    }

    @EventListener(ApplicationStartedEvent.class)
    public void start() throws InterruptedException {
        // A single event loop group serves every socket. For TCP it both accepts and handles
        // connections.
        final EventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
        for (final SocketConfigItem item : items) {
            // The item is registered before binding, so it stays in the map even if its bind
            // fails. sync rethrows a bind failure, which stops the loop before the remaining items
            // are bound.
            CONFIG_ITEMS.put(String.valueOf(item.port()), item);
            // UDP has no accepted connections, so its pipeline goes on the one datagram channel.
            // TCP uses childHandler so that each accepted connection gets its own pipeline.
            if (item.type() == SocketConfigItem.SocketType.UDP) {
                new Bootstrap().group(group).channel(NioDatagramChannel.class)
                        .handler(pipeline(item, UdpChannelHandler::new)).bind(item.port()).sync();
            } else {
                new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                        .childHandler(pipeline(item, TcpChannelHandler::new)).bind(item.port()).sync();
            }
        }
    }

    /**
     * Because the supplier is called inside initChannel, each channel gets its own handler object
     * instead of sharing one across connections.
     */
    private static ChannelInitializer<Channel> pipeline(SocketConfigItem item, Supplier<ChannelHandler> handler) {
        return new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel channel) {
                // An idle time of 0 turns the IdleStateHandler off
                channel.pipeline().addLast(new IdleStateHandler(item.idleTime(), 0, 0), handler.get());
            }
        };
    }
}
