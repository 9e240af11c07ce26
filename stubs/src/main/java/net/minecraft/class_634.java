// Stand-in for Minecraft 1.20.1's ClientPlayNetworkHandler (intermediary class_634), not part of the mod:
// the type receivers and connection events are handed; one per connection of standin.net.ServerConnection.
package net.minecraft;

public class class_634 {
}
