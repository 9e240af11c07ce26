// Stand-in for Fabric API's net.fabricmc.fabric.api.event.EventFactory (not part of the mod).
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {}

    /** An event whose invoker is rebuilt from the array of listeners each time one registers. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<T>() {
            private final List<T> listeners = new ArrayList<>();

            {
                rebuild();
            }

            @SuppressWarnings("unchecked")
            private void rebuild() {
                T[] array = (T[]) Array.newInstance(type, listeners.size());
                invoker = invokerFactory.apply(listeners.toArray(array));
            }

            @Override
            public synchronized void register(T listener) {
                listeners.add(listener);
                rebuild();
            }
        };
    }
}
