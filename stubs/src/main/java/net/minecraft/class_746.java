// Stand-in for Minecraft 1.20.1's ClientPlayerEntity (intermediary class_746), not part of the mod:
// the player of the stand-in game; its messages go to standard output.
package net.minecraft;

public class class_746 extends class_742 {
    public class_746(class_638 world) {
        super(world);
    }

    @Override
    public void method_7353(class_2561 message, boolean actionBar) {
        System.out.println((actionBar ? "[ACTION BAR] " : "[CHAT] ") + message.getString());
    }
}
