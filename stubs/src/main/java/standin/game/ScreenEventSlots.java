// Stand-in helper for Fabric API's per-screen events (Fabric keeps them on the Screen through a mixin):
// one event per screen and listener type, dropped each time the screen is initialised again.
package standin.game;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_437;

public final class ScreenEventSlots {
    private static final Map<class_437, Map<Class<?>, Event<?>>> EVENTS = new WeakHashMap<>();

    private ScreenEventSlots() {}

    @SuppressWarnings("unchecked")
    public static synchronized <T> Event<T> get(class_437 screen, Class<T> type, Function<T[], T> invokerFactory) {
        return (Event<T>) EVENTS.computeIfAbsent(screen, s -> new HashMap<>())
                .computeIfAbsent(type, t -> EventFactory.createArrayBacked(type, invokerFactory));
    }

    /** Called before a screen's BEFORE_INIT, as Fabric does, so listeners registered there do not pile up. */
    public static synchronized void reset(class_437 screen) {
        EVENTS.remove(screen);
    }
}
