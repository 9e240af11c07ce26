// Stand-in for Fabric API's ClientPlayNetworking (fabric-networking-api-v1), not part of the mod: global
// receivers by channel; standin.net.ServerConnection hands each custom payload it reads to deliver(), on its
// network thread, as Fabric calls receivers on the netty thread.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();
    private static final PacketSender SENDER = new PacketSender() {};

    private ClientPlayNetworking() {}

    /** False (and nothing changes) when the channel already has a receiver. */
    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /** The stand-in's own: a payload on a channel with no receiver is dropped, as Minecraft drops it. */
    public static void deliver(class_634 handler, class_2960 channel, byte[] payload) {
        PlayChannelHandler h = RECEIVERS.get(channel);
        if (h != null) h.receive(class_310.method_1551(), handler, new class_2540(payload), SENDER);
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
