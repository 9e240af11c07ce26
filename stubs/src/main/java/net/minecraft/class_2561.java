// Stand-in for Minecraft 1.20.1's Text (intermediary class_2561), not part of the mod:
// only a plain string is kept; there is no styling.
package net.minecraft;

public interface class_2561 {
    /** Text.literal */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    /** The plain text (Minecraft's getString). */
    String getString();
}
