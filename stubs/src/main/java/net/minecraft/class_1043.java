// Stand-in for Minecraft 1.20.1's NativeImageBackedTexture (intermediary class_1043), not part of the mod:
// the mod only declares a field of this type, so it has no members.
package net.minecraft;

public class class_1043 {
}
