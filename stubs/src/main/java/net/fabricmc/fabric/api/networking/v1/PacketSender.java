// Stand-in for Fabric API's PacketSender (fabric-networking-api-v1), not part of the mod: the type a
// receiver is handed; the mod sends nothing back, so it has no members.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
