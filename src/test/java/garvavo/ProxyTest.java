/*
 * Each test engages a fresh Proxy on a port found free just before and checks what arrives at the
 * far socket. Server replies go to the sender address the server saw, and the proxy must carry
 * them back to the client. closeAll disengages the proxy and closes both sockets after every test,
 * and the static helpers are also used by SkullProxyTest.
 */
package garvavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives Proxy between two loopback sockets that play the game's client and server.
 */
public class ProxyTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    DatagramSocket server;
    DatagramSocket client;
    Proxy proxy;

    /**
     * Binds port 0 so the system picks a port, then closes the socket on leaving the try, which
     * frees the number to hand to engage.
     */
    static int freePort() throws IOException {
	try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
	    return socket.getLocalPort();
	}
    }

    static void send(DatagramSocket from, String text, SocketAddress to) throws IOException {
	byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
	from.send(new DatagramPacket(bytes, bytes.length, to));
    }

    /** The next datagram, or null when none comes within millis. */
    static DatagramPacket receive(DatagramSocket socket, int millis) throws IOException {
	socket.setSoTimeout(millis);
	// Datagrams over 100 bytes would be cut to 100 here, which is well above anything these tests
	// send.
	DatagramPacket packet = new DatagramPacket(new byte[100], 100);
	try {
	    socket.receive(packet);
	    return packet;
	} catch (SocketTimeoutException e) {
	    return null;
	}
    }

    static String text(DatagramPacket packet) {
	// Null passes through, so a missing datagram can be checked with assertNull on the text.
	return packet == null ? null : new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    @Before
    public void openSockets() throws IOException {
	server = new DatagramSocket(0, LOOPBACK);
	client = new DatagramSocket(0, LOOPBACK);
    }

    @After
    public void closeAll() {
	if (proxy != null) {
	    proxy.disengage();
	}
	server.close();
	client.close();
    }

    private SocketAddress engage(Proxy engaged) throws IOException {
	proxy = engaged;
	int port = freePort();
	assertTrue(proxy.engage(port, server.getLocalSocketAddress()));
	return new InetSocketAddress(LOOPBACK, port);
    }

    @Test
    public void dropSkipsEverySecondDatagramEachWayAndCountsThem() throws IOException {
	SocketAddress local = engage(new Proxy());
	// With drop 2, only c1 and c3 of c1..c4 reach the server; all four are counted and two are
	// skipped, and the same holds from server to client.
	proxy.clientDrop(2);
	proxy.serverDrop(2);

	for (int index = 1; index <= 4; index++) {
	    send(client, "c" + index, local);
	}
	DatagramPacket first = receive(server, 2000);
	assertEquals("c1", text(first));
	assertEquals("c3", text(receive(server, 2000)));
	// 300 ms of silence is taken to mean nothing more was relayed.
	assertNull(receive(server, 300));
	assertEquals(4, proxy.clientCount());
	assertEquals(2, proxy.clientSkipped());

	for (int index = 1; index <= 4; index++) {
	    send(server, "s" + index, first.getSocketAddress());
	}
	assertEquals("s1", text(receive(client, 2000)));
	assertEquals("s3", text(receive(client, 2000)));
	assertNull(receive(client, 300));
	assertEquals(4, proxy.serverCount());
	assertEquals(2, proxy.serverSkipped());
    }

    @Test
    public void bufferSizeTruncatesRelayedDatagrams() throws IOException {
	// With a 16-byte buffer, the server gets only bytes 0..15 of the 40 bytes 0..39; its own
	// 100-byte receive buffer can't be what cuts them.
	SocketAddress local = engage(new Proxy(16));
	byte[] data = new byte[40];
	for (int index = 0; index < data.length; index++) {
	    data[index] = (byte) index;
	}
	client.send(new DatagramPacket(data, data.length, local));

	DatagramPacket relayed = receive(server, 2000);
	assertArrayEquals(Arrays.copyOf(data, 16), Arrays.copyOf(relayed.getData(), relayed.getLength()));
    }
}
