/*
 * Describes one listening socket: its port, TCP or UDP, the logic name, and how incoming bytes are
 * decoded and replies encoded. Spring builds one for each socket.items entry, and unset type,
 * decodeType and encodeType become TCP and STRING.
 */
package com.af.v4.system.common.socket.config;

import org.springframework.boot.context.properties.bind.DefaultValue;

public record SocketConfigItem(int port, @DefaultValue("TCP") SocketType type, String logicName,
                               @DefaultValue("STRING") DecodeType decodeType,
                               @DefaultValue("STRING") EncodeType encodeType, int idleTime) {

    public String getLogicName() {
        return logicName;
    }

    public DecodeType getDecodeType() {
        return decodeType;
    }

    public EncodeType getEncodeType() {
        return encodeType;
    }

    public enum SocketType { TCP, UDP }

    public enum DecodeType { STRING, HEX }

    public enum EncodeType { STRING, HEX, BASE64, HEX_BASE64 }
}
