// Stand-in for Minecraft 1.20.1's KeyBinding (intermediary class_304), not part of the mod:
// every binding made is recorded by its id (as Minecraft's constructor does), and the game feeds
// presses to the bindings whose bound key matches.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_304 {
    private static final Map<String, class_304> KEYS_BY_ID = new LinkedHashMap<>();

    private final String id;
    private class_3675.class_306 boundKey;
    private int timesPressed;

    /** The category only groups bindings in Minecraft's controls menu, which is not rebuilt. */
    public class_304(String id, class_3675.class_307 type, int code, String category) {
        this.id = id;
        this.boundKey = new class_3675.class_306(type, code);
        synchronized (KEYS_BY_ID) {
            KEYS_BY_ID.put(id, this);
        }
    }

    /** wasPressed: consumes one queued press. */
    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public String getId() {
        return id;
    }

    public void setBoundKey(class_3675.class_306 key) {
        this.boundKey = key;
    }

    /** Queues one press on every binding bound to this key (Minecraft's KeyBinding.onKeyPressed). */
    public static void onKeyPressed(class_3675.class_307 type, int code) {
        if (code == class_3675.field_16237.method_1444()) return;
        for (class_304 binding : all()) {
            if (binding.boundKey.type() == type && binding.boundKey.method_1444() == code) {
                synchronized (binding) {
                    binding.timesPressed++;
                }
            }
        }
    }

    public static Collection<class_304> all() {
        synchronized (KEYS_BY_ID) {
            return Collections.unmodifiableList(new java.util.ArrayList<>(KEYS_BY_ID.values()));
        }
    }
}
