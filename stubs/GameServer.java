// Stand-in for the game's server, which can't be had here: a UDP echo server on 127.0.0.1.
// Run: java stubs/GameServer.java [port]   (default 10666). Stop it with Ctrl+C.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class GameServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10666;
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Game server stand-in listening on 127.0.0.1:" + port);
            byte[] buffer = new byte[8192];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                System.out.println(packet.getSocketAddress() + " sent: "
                        + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            }
        }
    }
}
