// Stand-in for Minecraft 1.20.1's Block (intermediary class_2248), not part of the mod:
// a named block that is air, an opaque full cube, or neither (glass, plants, sculk veins...).
// Every block made is listed by name, so that a world file can name it.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2248 extends class_4970 {
    private static final Map<String, class_2248> BY_NAME = new ConcurrentHashMap<>();

    private final String name;
    private final class_2680 defaultState;

    public class_2248(String name, boolean air, boolean opaqueFullCube) {
        super(air, opaqueFullCube);
        this.name = name;
        this.defaultState = new class_2680(this);
        BY_NAME.putIfAbsent(name, this);
    }

    /** getDefaultState */
    public final class_2680 method_9564() {
        return defaultState;
    }

    /** The block made under this name, or null. */
    public static class_2248 byName(String name) {
        return BY_NAME.get(name);
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
