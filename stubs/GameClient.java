// Stand-in for the game's client, which can't be had here: sends messages to the proxy's local
// port from one socket and prints each reply with its round-trip time.
// Run: java stubs/GameClient.java [port] [message ...]   (default port 10667)
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class GameClient {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10667;
        InetAddress proxy = InetAddress.getByName("localhost");
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2000);
            for (int i = 1; i < Math.max(args.length, 2); i++) {
                String message = i < args.length ? args[i] : "hello";
                byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                long sent = System.nanoTime();
                socket.send(new DatagramPacket(bytes, bytes.length, proxy, port));
                DatagramPacket reply = new DatagramPacket(new byte[8192], 8192);
                try {
                    socket.receive(reply);
                    System.out.println("reply: " + new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8)
                            + " (" + (System.nanoTime() - sent) / 1000000 + " ms)");
                } catch (SocketTimeoutException e) {
                    System.out.println(message + ": no reply");
                }
            }
        }
    }
}
