// Stand-in for Fabric API's ScreenMouseEvents (fabric-screen-api-v1), not part of the mod.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;
import standin.game.ScreenEventSlots;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    /** Asked before a click reaches the screen; any listener returning false cancels it. */
    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return ScreenEventSlots.get(screen, AllowMouseClick.class, listeners -> (s, mouseX, mouseY, button) -> {
            for (AllowMouseClick l : listeners) {
                if (!l.allowMouseClick(s, mouseX, mouseY, button)) return false;
            }
            return true;
        });
    }

    /** Fired after the screen has handled a button release. */
    public static Event<AfterMouseRelease> afterMouseRelease(class_437 screen) {
        return ScreenEventSlots.get(screen, AfterMouseRelease.class, listeners -> (s, mouseX, mouseY, button) -> {
            for (AfterMouseRelease l : listeners) l.afterMouseRelease(s, mouseX, mouseY, button);
        });
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }

    @FunctionalInterface
    public interface AfterMouseRelease {
        void afterMouseRelease(class_437 screen, double mouseX, double mouseY, int button);
    }
}
