// Stand-in for Fabric API's ScreenEvents (fabric-screen-api-v1), not part of the mod.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import standin.game.ScreenEventSlots;

public final class ScreenEvents {
    /** Fired when a screen is initialised, before its own init. */
    public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class,
            listeners -> (client, screen, w, h) -> {
                for (BeforeInit l : listeners) l.beforeInit(client, screen, w, h);
            });

    private ScreenEvents() {}

    /** Fired after the screen has rendered; kept per screen and reset when it initialises again. */
    public static Event<AfterRender> afterRender(class_437 screen) {
        return ScreenEventSlots.get(screen, AfterRender.class, listeners -> (s, ctx, mouseX, mouseY, tickDelta) -> {
            for (AfterRender l : listeners) l.afterRender(s, ctx, mouseX, mouseY, tickDelta);
        });
    }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
