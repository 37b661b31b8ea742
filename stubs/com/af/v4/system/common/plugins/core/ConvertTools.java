// Stand-in for the framework's plugins module: hex, Base64 and UTF-8 conversions through the JDK.
package com.af.v4.system.common.plugins.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

public class ConvertTools {

    public static String byteToHexStr(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String bytesToStr(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
