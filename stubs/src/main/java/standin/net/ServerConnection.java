// Stand-in for Minecraft 1.20.1's connection to a multiplayer server (ClientConnection and its netty thread),
// not part of the mod: a TCP connection to a stand-in server (standin.allmusic.AllMusicServer) that carries
// only custom payloads, each frame a channel id (writeUTF) then an int length and the payload bytes.
package standin.net;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ServerConnection {
    private ServerConnection() {}

    /**
     * Joins the server at "host:port" on the game's first tick (once the mods have registered their
     * receivers). A network thread then hands every payload to ClientPlayNetworking's receivers and fires
     * ClientPlayConnectionEvents.DISCONNECT when the server closes the connection.
     */
    public static void connect(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        String host = hostPort.substring(0, colon);
        int port = Integer.parseInt(hostPort.substring(colon + 1));
        AtomicBoolean started = new AtomicBoolean();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (started.compareAndSet(false, true)) {
                Thread t = new Thread(() -> run(host, port), "server-connection");
                t.setDaemon(true);
                t.start();
            }
        });
    }

    private static void run(String host, int port) {
        class_634 handler = new class_634();
        boolean joined = false;
        try (Socket socket = new Socket(host, port);
             DataInputStream in = new DataInputStream(socket.getInputStream())) {
            System.out.println("[server] connected to " + host + ":" + port);
            joined = true;
            while (true) {
                class_2960 channel = new class_2960(in.readUTF());
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                try {
                    ClientPlayNetworking.deliver(handler, channel, payload);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (EOFException e) {
            System.out.println("[server] disconnected");
        } catch (IOException e) {
            System.out.println("[server] connection to " + host + ":" + port + " lost: " + e);
        }
        if (joined) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, class_310.method_1551());
    }
}
