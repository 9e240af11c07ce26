// Stand-in for Minecraft 1.20.1's World (intermediary class_1937), not part of the mod:
// a dimension holding one biome, a map of placed blocks (air elsewhere), entities, time of day,
// weather and one light level.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class class_1937 implements class_1922 {
    private static final class_5321<class_2378<class_1937>> DIMENSIONS = class_5321.method_29180(new class_2960("dimension"));
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(DIMENSIONS, new class_2960("overworld"));
    /** NETHER */
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(DIMENSIONS, new class_2960("the_nether"));
    /** END */
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(DIMENSIONS, new class_2960("the_end"));

    private final class_5321<class_1937> registryKey;
    private final class_5455 registryManager;
    private final class_6880<class_1959> biome;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final List<class_1297> entities = new ArrayList<>();
    private long timeOfDay;
    private boolean raining;
    private boolean thundering;
    private int lightLevel = 15;

    protected class_1937(class_5321<class_1937> registryKey, class_5455 registryManager, class_6880<class_1959> biome) {
        this.registryKey = registryKey;
        this.registryManager = registryManager;
        this.biome = biome;
    }

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    /** getRegistryManager */
    public class_5455 method_30349() {
        return registryManager;
    }

    /** getBiome */
    public class_6880<class_1959> method_23753(class_2338 pos) {
        return biome;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    /** setBlockState */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        if (state.method_26215()) return blocks.remove(pos) != null;
        return blocks.put(pos, state) != state;
    }

    public void addEntity(class_1297 entity) {
        entities.add(entity);
    }

    /** getEntitiesByClass: the entities of the class whose boxes meet the box and that pass the filter. */
    public <T> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (class_1297 e : entities) {
            if (!type.isInstance(e)) continue;
            T t = type.cast(e);
            if (e.method_5829().method_994(box) && filter.test(t)) found.add(t);
        }
        return found;
    }

    /** getLightLevel */
    public int method_22339(class_2338 pos) {
        return lightLevel;
    }

    public void setLightLevel(int level) {
        lightLevel = Math.max(0, Math.min(15, level));
    }

    /** getTimeOfDay */
    public long method_8532() {
        return timeOfDay;
    }

    public void setTimeOfDay(long ticks) {
        timeOfDay = ticks;
    }

    /** Rain and thunder fall only where there is open sky (the overworld); thunder needs rain. */
    public void setWeather(boolean rain, boolean thunder) {
        boolean sky = registryKey != field_25180 && registryKey != field_25181;
        raining = sky && rain;
        thundering = raining && thunder;
    }

    /** isRaining */
    public boolean method_8419() {
        return raining;
    }

    /** isThundering */
    public boolean method_8546() {
        return thundering;
    }
}
