/*
 * Base Netty inbound handler for socket servers. It keeps one ChannelData record per connection in
 * ClientManager, keyed by the channel's long id, and runs each subclass read with that id bound in
 * a ScopedValue so ClientManager calls resolve to the current channel. Activation builds the
 * record from the config found for the local port, and a read rebuilds it if it is absent.
 * runBusiness decodes a ByteBuf, hands it with the sender address to the configured logic, and
 * logs the outcome and elapsed time. Idle events, disconnects and exceptions close stream channels
 * but leave datagram channels open, and an exception first sends an encoded error message back.
 */
package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.log.enums.OperatorType;
import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the inbound message type that Netty matches before calling channelRead0.
 */
public abstract class AbstractChannelHandler<T> extends SimpleChannelInboundHandler<T> {

    private final Logger LOGGER = LoggerFactory.getLogger(AbstractChannelHandler.class);

    @Override
    protected final void channelRead0(ChannelHandlerContext ctx, T val) {
        final String channelId = ctx.channel().id().asLongText();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("channelId:{}, 收到消息", channelId);
        }
        // Bind the channel id for the duration of the read so ClientManager resolves this channel
        ScopedValue.where(ClientManager.getChannelScopedValue(), channelId).run(() -> {
            final ChannelData channelData = ClientManager.getChannelData();
            // With no record for this id, read could not get a config or send through
            // ClientManager, so one is rebuilt before delegating.
            if (channelData == null) {
                initChannelData(ctx);
            }
            read(ctx, val);
        });
    }

    protected abstract void read(ChannelHandlerContext ctx, T val);
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        final String channelId = ctx.channel().id().asLongText();
        final SocketAddress socketAddress = ctx.channel().remoteAddress();
        // remoteAddress can be null, for example on an unconnected channel, so "-" keeps the log
        // line valid.
        final String address = socketAddress == null ? "-" : socketAddress.toString();
        LOGGER.info("channelId:{}, address:{}, 成功建立连接", channelId, address);
        initChannelData(ctx);
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.warn("channelId:{}, 触发断线", ctx.channel().id().asLongText());
        // A datagram channel serves every remote peer through one channel, so closing it would
        // stop reception for all of them; only stream channels are closed.
        if (!(ctx.channel() instanceof DatagramChannel)) {
            try {
                ctx.close();
            } catch (Exception e) {
                LOGGER.error("关闭通道时发生异常", e);
            }
        }
        super.channelInactive(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent event) {
            LOGGER.warn("channelId:{}, 触发空闲事件:{}", ctx.channel().id().asLongText(), event.state());
            if (!(ctx.channel() instanceof DatagramChannel)) {
                ctx.close();
            }
        }
        // The event is still passed on so later handlers in the pipeline receive it.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        final String channelId = ctx.channel().id().asLongText();
        LOGGER.error("channelId:{} 发生异常", channelId, cause);
        try {
            final String plain = "ERROR:" + cause.getMessage();
            // exceptionCaught runs outside channelRead0's binding, so the id is bound again for
            // getConfig and send to target this channel.
            ScopedValue.where(ClientManager.getChannelScopedValue(), channelId).run(() -> {
                // For a cause with message "boom", plain is "ERROR:boom". BASE64 sends its Base64
                // text, and HEX_BASE64 hex-encodes the UTF-8 bytes of that Base64 text. A null
                // message yields "ERROR:null".
                final String msg = switch (ClientManager.getConfig().getEncodeType()) {
                    case HEX -> ConvertTools.byteToHexStr(plain.getBytes(StandardCharsets.UTF_8));
                    case BASE64 -> ConvertTools.base64Encode(plain.getBytes(StandardCharsets.UTF_8));
                    case HEX_BASE64 -> {
                        final String base64Encode = ConvertTools.base64Encode(plain.getBytes(StandardCharsets.UTF_8));
                        yield ConvertTools.byteToHexStr(base64Encode.getBytes(StandardCharsets.UTF_8));
                    }
                    default -> plain;
                };
                ClientManager.send(msg);
            });
        } catch (Exception e) {
            // A failed notification is only logged, and the finally block still closes the
            // channel.
            LOGGER.warn("异常通知发送失败, channelId:{}", channelId, e);
        } finally {
            if (!(ctx.channel() instanceof DatagramChannel)) {
                try {
                    ctx.close();
                } catch (Exception e) {
                    LOGGER.error("异常处理阶段关闭通道失败", e);
                }
            }
        }
    }

    protected Object runBusiness(ByteBuf bb, String address) {
        final long bTime = System.currentTimeMillis();
        final SocketConfigItem config = ClientManager.getConfig();
        // readBytes advances the buffer's reader index, so the data is consumed and a second call
        // on the same buffer gets an empty array.
        final byte[] datas = new byte[bb.readableBytes()];
        bb.readBytes(datas);
        final String realData;
        try {
            // Only HEX changes the decoding; every other decode type goes through bytesToStr.
            realData = switch (config.getDecodeType()) {
                case HEX -> ConvertTools.byteToHexStr(datas);
                default -> ConvertTools.bytesToStr(datas);
            };
        } catch (Exception e) {
            LOGGER.error("数据解析失败：", e);
            // On a decode failure the logic is not run and no operation log is written; the caller
            // just gets null.
            return null;
        }
        final JSONObject params = new JSONObject();
        params.put("value", realData);
        params.put("address", address);
        try {
            final ILogicServiceProxy logicServiceProxy = SpringUtils.getBean(ILogicServiceProxy.class);
            final Object data = logicServiceProxy.run(config.getLogicName(), params);
            // The cost covers the whole call from entry, including byte copying and decoding.
            handleLog(config.getLogicName(), params, null, System.currentTimeMillis() - bTime);
            return data;
        } catch (Exception e) {
            // A LogicException is logged with its own stack text rather than the Java trace.
            if (e instanceof LogicException logicException) {
                LOGGER.error("请求来源'{}',发生业务异常.\n{}", address, logicException.getStack());
            } else {
                LOGGER.error("请求来源'{}',发生服务端异常.", address, e);
            }
            handleLog(config.getLogicName(), params, e, System.currentTimeMillis() - bTime);
            // Rethrown after logging; when this runs inside read, Netty routes it to
            // exceptionCaught, which reports the error and closes the channel.
            throw e;
        }

    }

    /**
     * A null e marks a successful call. The method name is fixed as "runBusiness" whatever the
     * caller.
     */
    protected void handleLog(final String logicName, final Object operParams, final Throwable e, final long costTime) {
        final LogResolveService service = SpringUtils.getBean(LogResolveService.class);
        service.resolveLog(this.getClass().getName(), "runBusiness", BusinessType.LOGIC.name(), "Socket调用Logic：" + logicName, OperatorType.SYSTEM.name(), operParams.toString(), costTime, e);
    }

    private void initChannelData(ChannelHandlerContext ctx) {
        final Channel channel = ctx.channel();
        // The cast assumes an inet-socket channel, and the local port as a string is the key for
        // the configuration lookup.
        final String port = String.valueOf(((InetSocketAddress) channel.localAddress()).getPort());
        final SocketConfigItem config = SocketServerManager.getSocketConfigItemByPort(port);
        ClientManager.add(channel.id().asLongText(), new ChannelData(config, channel, new JSONObject()));
    }
}
