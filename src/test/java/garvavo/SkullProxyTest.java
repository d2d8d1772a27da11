/*
 * Builds a SkullProxy window for each test, finds its controls by type and by their order in the
 * component tree, and works them on the event thread as a user would. Loopback sockets check what
 * the relay carries, and the frame's proxy field is read directly for its threads and delay.
 */
package garvavo;

import static garvavo.ProxyTest.LOOPBACK;
import static garvavo.ProxyTest.receive;
import static garvavo.ProxyTest.send;
import static garvavo.ProxyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the window as a user would, with loopback sockets playing the game's client and server.
 */
public class SkullProxyTest {
	SkullProxy frame;
	DatagramSocket server;
	DatagramSocket client;
	String serverText;
	int localPort;

	JButton toggle;
	JTextField serverField, localPortField, s2cLagField;
	JCheckBox serverLag, clientLag;
	JSlider c2sLagSlider;

	/**
	 * Searches depth-first in component order and does not search inside a component once it
	 * matches, so callers pick controls by their index in that order.
	 */
	static <T extends Component> List<T> find(Container parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : parent.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			else if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	static void onEdt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	@Before
	public void openWindow() throws Exception {
		server = new DatagramSocket(0, LOOPBACK);
		client = new DatagramSocket(0, LOOPBACK);
		serverText = "localhost:" + server.getLocalPort();
		localPort = ProxyTest.freePort();

		onEdt(() -> frame = new SkullProxy());
		// These picks rely on layout order: the first button toggles the proxy, and the text
		// fields beside it are server, then local port. The first and second check boxes tick
		// server and client lag, the field next to the server box holds its lag, and the second
		// slider sets client-to-server lag.
		toggle = find(frame, JButton.class).get(0);
		List<JTextField> proxyFields = find(toggle.getParent(), JTextField.class);
		serverField = proxyFields.get(0);
		localPortField = proxyFields.get(1);
		List<JCheckBox> boxes = find(frame, JCheckBox.class);
		serverLag = boxes.get(0);
		clientLag = boxes.get(1);
		s2cLagField = find(serverLag.getParent(), JTextField.class).get(0);
		c2sLagSlider = find(frame, JSlider.class).get(1);
	}

	@After
	public void closeWindow() throws Exception {
		onEdt(() -> frame.dispose());
		frame.proxy.disengage();
		server.close();
		client.close();
	}

	private void start(String serverEntry, String localPortEntry) throws Exception {
		onEdt(() -> {
			serverField.setText(serverEntry);
			localPortField.setText(localPortEntry);
			toggle.doClick();
		});
	}

	private void start() throws Exception {
		start(serverText, String.valueOf(localPort));
	}

	private void assertStopped() {
		assertEquals("Start Proxy", toggle.getText());
		assertTrue(serverField.isEnabled());
		assertTrue(localPortField.isEnabled());
	}

	private SocketAddress proxyAddress() {
		return new InetSocketAddress(LOOPBACK, localPort);
	}

	/** Sends a datagram through the proxy, echoes it back from the server, and times the trip. */
	private long roundTrip() throws Exception {
		long sent = System.nanoTime();
		send(client, "ping", proxyAddress());
		DatagramPacket atServer = receive(server, 3000);
		assertEquals("ping", text(atServer));
		send(server, "pong", atServer.getSocketAddress());
		assertEquals("pong", text(receive(client, 3000)));
		// Nanoseconds are turned into whole milliseconds, counted from before the send until the
		// reply arrives.
		return (System.nanoTime() - sent) / 1000000;
	}

	@Test
	public void startRelaysBothWays() throws Exception {
		start();

		assertEquals("Stop Proxy", toggle.getText());
		assertFalse(serverField.isEnabled());
		assertFalse(localPortField.isEnabled());
		roundTrip();
	}

	@Test
	public void relayGoesOnOnceALateServerIsUp() throws Exception {
		// The port is kept so a new server socket can take it later; the early datagram finds no
		// server, so no reply comes.
		int serverPort = server.getLocalPort();
		server.close();
		start();
		send(client, "early", proxyAddress());
		assertNull(receive(client, 300));

		server = new DatagramSocket(serverPort, LOOPBACK);
		roundTrip();
	}

	@Test
	public void stopEndsTheRelay() throws Exception {
		// Stopping before any client came ends the server-to-client pipe too.
		start();
		onEdt(() -> toggle.doClick());
		// join waits at most 2 s; isAlive then fails the test if the thread is still running.
		frame.proxy.server2client.join(2000);
		assertFalse(frame.proxy.server2client.isAlive());

		start();
		roundTrip();

		onEdt(() -> toggle.doClick());
		assertStopped();
		frame.proxy.client2server.join(2000);
		send(client, "late", proxyAddress());
		assertNull(receive(server, 300));
	}

	@Test
	public void badInputLeavesTheProxyStopped() throws Exception {
		// A server with no port, a local port that is not a number, and a local port held by
		// another socket each leave the window stopped.
		start("localhost", String.valueOf(localPort));
		assertStopped();

		start(serverText, "abc");
		assertStopped();

		try (DatagramSocket held = new DatagramSocket(0, LOOPBACK)) {
			start(serverText, String.valueOf(held.getLocalPort()));
			assertStopped();
		}
	}

	@Test
	public void lagDelaysEachDirectionWhileItsBoxIsTicked() throws Exception {
		// The proxy stamps datagrams with a millisecond clock, so a trip may come in a few
		// milliseconds under the delay.
		onEdt(() -> {
			// A 400 ms client-to-server lag on the slider, plus a ticked box, must make one trip
			// take at least 395 ms.
			c2sLagSlider.setValue(400);
			clientLag.doClick();
		});
		start();
		assertTrue(roundTrip() >= 395);

		// Unticking the box sets the proxy's client delay to 0, so the next trip gets only server
		// lag.
		onEdt(() -> clientLag.doClick());
		assertEquals(0, frame.proxy.clientDelay());

		onEdt(() -> {
			s2cLagField.setText("300");
			// postActionEvent fires the field's action as Enter would, so 300 reaches the proxy
			// before the server box is ticked.
			s2cLagField.postActionEvent();
			serverLag.doClick();
		});
		assertTrue(roundTrip() >= 295);
	}

	@Test
	public void clientNotOnLoopbackOneIsRefused() throws Exception {
		start();
		try (DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
			send(other, "ping", proxyAddress());
			Dialog message = null;
			// Polls every 50 ms for up to 5 s for a showing dialog titled Connection Problem,
			// which is how the window reports the refused client.
			for (long end = System.currentTimeMillis() + 5000; message == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
				for (Window window : Window.getWindows()) {
					if (window instanceof Dialog && window.isShowing()
							&& "Connection Problem".equals(((Dialog) window).getTitle()))
						message = (Dialog) window;
				}
			}
			if (message == null)
				fail("no Connection Problem message");
			assertNull(receive(server, 300));
			onEdt(message::dispose);
		}

		// The proxy is expected to stop by itself after the refusal, so this polls for up to 5 s
		// until the button reads Start Proxy again.
		for (long end = System.currentTimeMillis() + 5000; !"Start Proxy".equals(toggle.getText()) && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertStopped();
	}
}
