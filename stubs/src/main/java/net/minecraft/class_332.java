// Stand-in for Minecraft 1.20.1's DrawContext (intermediary class_332), not part of the mod: handed to
// screens and HUD listeners, but the mod draws through its own GL code and never uses it, so it is empty.
package net.minecraft;

public class class_332 {
}
