/*
 * Starts the whole application with three sockets and talks to them over real TCP and UDP
 * connections on localhost. Each test checks one path: a logic result sent back, a failure encoded
 * and followed by a close, an idle close, and a UDP channel that keeps answering after an error.
 */
package com.af.v4.system.common.socket;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SocketServerTest {

    @BeforeAll
    static void start() {
        // Port 47001 is TCP, upper-cases its input and closes after 1 idle second. Port 47002
        // names a logic with no logic.none setting, so every message fails, and the reply is
        // HEX_BASE64 encoded. Port 47003 is UDP with hex decoding; its check logic echoes the
        // value but throws on 'FF'.
        SpringApplication.run(SocketApplication.class,
                "--socket.items[0].port=47001", "--socket.items[0].logic-name=upper", "--socket.items[0].idle-time=1",
                "--socket.items[1].port=47002", "--socket.items[1].logic-name=none", "--socket.items[1].encode-type=HEX_BASE64",
                "--socket.items[2].port=47003", "--socket.items[2].logic-name=check", "--socket.items[2].type=UDP",
                "--socket.items[2].decode-type=HEX",
                "--logic.upper=#value.toUpperCase()", "--logic.check=#value == 'FF' ? T(Integer).parseInt('x') : #value");
    }

    private static InputStream send(int port, String text) throws Exception {
        final Socket socket = new Socket("localhost", port);
        // A 5-second read timeout makes a missing reply fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(text.getBytes());
        return socket.getInputStream();
    }

    @Test
    void tcpMessageRunsItsLogicAndTheResultGoesBack() throws Exception {
        // readNBytes(5) returns once "HELLO" has arrived, without waiting for the connection to
        // close.
        assertEquals("HELLO", new String(send(47001, "hello").readNBytes(5)));
    }

    @Test
    void tcpFailureSendsEncodedErrorAndCloses() throws Exception {
        // readAllBytes returns only when the server closes the socket, so this test also shows the
        // close. The reply is hex text of the Base64 of the error message.
        final byte[] base64 = HexFormat.of().parseHex(new String(send(47002, "x").readAllBytes()));
        assertEquals("ERROR:logic not found: none", new String(Base64.getDecoder().decode(base64)));
    }

    @Test
    void idleTcpConnectionIsClosed() throws Exception {
        final InputStream in = send(47001, "a");
        assertEquals('A', in.read());
        final long begin = System.currentTimeMillis();
        // The read blocks until the server closes the silent connection, and -1 marks that end of
        // stream.
        assertEquals(-1, in.read());
        // More than 500 ms shows the close came from the 1-second idle limit and not right after
        // the reply.
        assertTrue(System.currentTimeMillis() - begin > 500);
    }

    @Test
    void udpAnswersEachSenderAndSurvivesFailure() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            // The byte 0xAB, decoded as hex, becomes the text "AB", which the logic echoes. The
            // 0xFF exchange makes the logic throw. The final exchange shows the datagram channel
            // still answers.
            assertEquals("AB", exchange(socket, 0xAB));
            assertTrue(exchange(socket, 0xFF).startsWith("ERROR:"));
            assertEquals("AB", exchange(socket, 0xAB));
        }
    }

    private static String exchange(DatagramSocket socket, int value) throws Exception {
        socket.send(new DatagramPacket(new byte[]{(byte) value}, 1, new InetSocketAddress("localhost", 47003)));
        final DatagramPacket reply = new DatagramPacket(new byte[256], 256);
        socket.receive(reply);
        return new String(reply.getData(), 0, reply.getLength());
    }
}
