// Stand-in for the game's world and player (not part of the mod): the stand-in game's ClientWorld and
// ClientPlayerEntity, filled from a small text file of key=value lines ('#' starts a comment).
//
//   dimension=overworld|the_nether|the_end     biome=minecraft:plains     biomeTags=is_forest,is_hill
//   time=13000 (ticks of the day)   rain=true   thunder=true (rain and thunder fall in the overworld only)
//   light=7 (0-15)   pos=0.5,64,0.5   health=8   maxHealth=20   inWater=true   submerged=true
//   block=sculk@0,-1,0            one block, at an offset from the player's block (air everywhere else)
//   block=stone@-1,2,-1..1,6,1    a box of blocks, corner to corner
//   mob=zombie@3,0,2   mob=cow*4@-6,0,1   mobs at an offset from the player (hostile, villager, animal or other)
// block and mob lines may repeat; every other key is given once at most. Defaults: the overworld, plains,
// noon, clear sky, light 15, full health (20), dry, at 0.5,64,0.5.
package standin.world;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1296;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1429;
import net.minecraft.class_1569;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3988;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_638;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7924;

public final class WorldFile {
    public final class_638 world;
    public final class_746 player;

    private WorldFile(class_638 world, class_746 player) {
        this.world = world;
        this.player = player;
    }

    /** The game's biomes in registry order: a biome's raw id is its place here (others follow them). */
    private static final List<String> VANILLA_BIOMES = List.of(("badlands bamboo_jungle basalt_deltas beach birch_forest "
            + "cherry_grove cold_ocean crimson_forest dark_forest deep_cold_ocean deep_dark deep_frozen_ocean "
            + "deep_lukewarm_ocean deep_ocean desert dripstone_caves end_barrens end_highlands end_midlands eroded_badlands "
            + "flower_forest forest frozen_ocean frozen_peaks frozen_river grove ice_spikes jagged_peaks jungle "
            + "lukewarm_ocean lush_caves mangrove_swamp meadow mushroom_fields nether_wastes ocean old_growth_birch_forest "
            + "old_growth_pine_taiga old_growth_spruce_taiga plains river savanna savanna_plateau small_end_islands "
            + "snowy_beach snowy_plains snowy_slopes snowy_taiga soul_sand_valley sparse_jungle stony_peaks stony_shore "
            + "sunflower_plains swamp taiga the_end the_void warm_ocean warped_forest windswept_forest "
            + "windswept_gravelly_hills windswept_hills windswept_savanna wooded_badlands").split(" "));

    private enum Kind { HOSTILE, VILLAGER, ANIMAL, HOSTILE_ANIMAL, OTHER }

    private static final Map<String, Kind> MOBS = new HashMap<>();

    static {
        String[][] kinds = {
                {"HOSTILE", "zombie husk drowned zombie_villager zombified_piglin skeleton stray wither_skeleton creeper "
                        + "spider cave_spider enderman endermite silverfish witch slime magma_cube blaze ghast phantom "
                        + "guardian elder_guardian shulker vex pillager vindicator evoker ravager piglin piglin_brute "
                        + "zoglin warden wither ender_dragon"},
                {"VILLAGER", "villager wandering_trader"},
                {"ANIMAL", "cow pig sheep chicken horse donkey mule rabbit llama goat fox wolf cat ocelot panda "
                        + "polar_bear turtle bee mooshroom strider axolotl frog camel sniffer parrot"},
                {"HOSTILE_ANIMAL", "hoglin"},
                {"OTHER", "iron_golem snow_golem bat squid glow_squid dolphin cod salmon tropical_fish pufferfish allay"}};
        for (String[] k : kinds) for (String name : k[1].split(" ")) MOBS.put(name, Kind.valueOf(k[0]));
    }

    /** Blocks that are not opaque full cubes: light and sky pass them. */
    private static final Pattern SEE_THROUGH = Pattern.compile(
            "(.*_)?(glass|glass_pane|leaves|fence|fence_gate|slab|stairs|door|trapdoor|torch|lantern|sapling|carpet|"
                    + "rail|ladder|vine|vines|bars|chain|water|lava|snow|grass|tall_grass|fern|flower|dandelion|poppy)");
    private static final Pattern BLOCK = Pattern.compile("([a-z0-9_:]+)@(-?\\d+),(-?\\d+),(-?\\d+)(?:\\.\\.(-?\\d+),(-?\\d+),(-?\\d+))?");
    private static final Pattern MOB = Pattern.compile("([a-z0-9_:]+)(?:\\*(\\d+))?(?:@(-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+))?");
    private static final Set<String> KEYS = Set.of("dimension", "biome", "biomeTags", "time", "rain", "thunder", "light",
            "pos", "health", "maxHealth", "inWater", "submerged", "block", "mob");

    public static WorldFile load(Path file) throws IOException {
        Map<String, String> values = new HashMap<>();
        List<String> blocks = new ArrayList<>();
        List<String> mobs = new ArrayList<>();
        List<String> lines = Files.readAllLines(file);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            String key = eq < 0 ? line : line.substring(0, eq).strip();
            String value = eq < 0 ? "" : line.substring(eq + 1).strip();
            if (!KEYS.contains(key)) throw fault(file, n, "unknown key '" + key + "'");
            if (key.equals("block")) blocks.add((n + 1) + " " + value);
            else if (key.equals("mob")) mobs.add((n + 1) + " " + value);
            else if (values.put(key, value) != null) throw fault(file, n, "'" + key + "' given twice");
        }
        try {
            return build(values, blocks, mobs);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(file + ": " + e.getMessage(), e);
        }
    }

    private static IllegalArgumentException fault(Path file, int index, String message) {
        return new IllegalArgumentException(file + ":" + (index + 1) + ": " + message);
    }

    private static WorldFile build(Map<String, String> v, List<String> blocks, List<String> mobs) {
        String dim = new class_2960(v.getOrDefault("dimension", "overworld")).method_12832();
        class_5321<class_1937> dimension = switch (dim) {
            case "overworld" -> class_1937.field_25179;
            case "the_nether" -> class_1937.field_25180;
            case "the_end" -> class_1937.field_25181;
            default -> throw new IllegalArgumentException("unknown dimension '" + dim + "'");
        };
        class_2960 biomeId = new class_2960(v.getOrDefault("biome", "minecraft:plains"));
        Set<class_6862<class_1959>> tags = new HashSet<>();
        for (String tag : v.getOrDefault("biomeTags", "").split(",")) {
            if (!tag.isBlank()) tags.add(class_6862.method_40092(class_7924.field_41236, new class_2960(tag.strip())));
        }
        class_1959 biome = new class_1959();
        List<class_2960> biomeIds = new ArrayList<>();
        for (String b : VANILLA_BIOMES) biomeIds.add(new class_2960(b));
        if (!biomeIds.contains(biomeId)) biomeIds.add(biomeId);
        // The biome registry here knows one value only: the biome object built above gets its
        // index in biomeIds (the listed names, then the file's biome if it is not among them), and
        // any other value gets -1. The game's biome registry instead holds every biome, each with
        // its own raw id.
        class_2378<class_1959> biomes = value -> value == biome ? biomeIds.indexOf(biomeId) : -1;
        class_5455 registries = new class_5455() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
                // Only the biome registry is answered here, and asking for any other key throws,
                // unlike the game, whose registry manager holds many registries besides biomes.
                if (!key.equals(class_7924.field_41236)) throw new IllegalStateException("Missing registry: " + key);
                return (class_2378<E>) biomes;
            }
        };
        class_5321<class_1959> biomeKey = class_5321.method_29179(class_7924.field_41236, biomeId);
        class_6880<class_1959> entry = new class_6880<>() {
            @Override
            public class_1959 comp_349() {
                return biome;
            }

            @Override
            public Optional<class_5321<class_1959>> method_40230() {
                return Optional.of(biomeKey);
            }

            @Override
            public boolean method_40220(class_6862<class_1959> tag) {
                return tags.contains(tag);
            }
        };

        class_638 world = new class_638(dimension, registries, entry);
        world.setTimeOfDay(Long.parseLong(v.getOrDefault("time", "6000")));
        world.setWeather(bool(v, "rain"), bool(v, "thunder"));
        world.setLightLevel(Integer.parseInt(v.getOrDefault("light", "15")));

        class_746 player = new class_746(world);
        double[] pos = numbers(v.getOrDefault("pos", "0.5,64,0.5"));
        player.method_5814(pos[0], pos[1], pos[2]);
        player.setMaxHealth(Float.parseFloat(v.getOrDefault("maxHealth", "20")));
        player.method_6033(Float.parseFloat(v.getOrDefault("health", v.getOrDefault("maxHealth", "20"))));
        player.setInWater(bool(v, "inWater"), bool(v, "submerged"));

        class_2338 at = player.method_24515();
        for (String line : blocks) {
            Matcher m = match(BLOCK, line);
            class_2248 block = block(m.group(1));
            int x1 = Integer.parseInt(m.group(2)), y1 = Integer.parseInt(m.group(3)), z1 = Integer.parseInt(m.group(4));
            int x2 = m.group(5) == null ? x1 : Integer.parseInt(m.group(5));
            int y2 = m.group(6) == null ? y1 : Integer.parseInt(m.group(6));
            int z2 = m.group(7) == null ? z1 : Integer.parseInt(m.group(7));
            for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                    for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                        world.method_8501(at.method_10069(x, y, z), block.method_9564());
        }
        for (String line : mobs) {
            Matcher m = match(MOB, line);
            String name = new class_2960(m.group(1)).method_12832();
            Kind kind = MOBS.get(name);
            if (kind == null) throw new IllegalArgumentException("line " + line.split(" ")[0] + ": unknown mob '" + name + "'");
            int count = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
            double[] d = m.group(3) == null ? new double[3]
                    : new double[]{Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)), Double.parseDouble(m.group(5))};
            for (int i = 0; i < count; i++) {
                // Every mob of one kind is the same plain class here, so a zombie and a creeper
                // come out as identical entities with no type of their own. In the game, each mob
                // has its own entity class and type.
                class_1308 mob = switch (kind) {
                    case HOSTILE -> new Hostile(world);
                    case VILLAGER -> new Villager(world);
                    case ANIMAL -> new Animal(world);
                    case HOSTILE_ANIMAL -> new HostileAnimal(world);
                    case OTHER -> new Other(world);
                };
                mob.method_5814(pos[0] + d[0], pos[1] + d[1], pos[2] + d[2]);
                world.addEntity(mob);
            }
        }
        return new WorldFile(world, player);
    }

    private static boolean bool(Map<String, String> v, String key) {
        String s = v.getOrDefault(key, "false");
        if (!s.equals("true") && !s.equals("false")) throw new IllegalArgumentException(key + " must be true or false, not '" + s + "'");
        return s.equals("true");
    }

    private static double[] numbers(String s) {
        String[] p = s.split(",");
        if (p.length != 3) throw new IllegalArgumentException("expected x,y,z, not '" + s + "'");
        return new double[]{Double.parseDouble(p[0].strip()), Double.parseDouble(p[1].strip()), Double.parseDouble(p[2].strip())};
    }

    /** line is "<line number> <value>". */
    private static Matcher match(Pattern pattern, String line) {
        int space = line.indexOf(' ');
        Matcher m = pattern.matcher(line.substring(space + 1));
        if (!m.matches()) throw new IllegalArgumentException("line " + line.substring(0, space) + ": cannot read '" + line.substring(space + 1) + "'");
        return m;
    }

    private static class_2248 block(String id) {
        String name = new class_2960(id).method_12832();
        class_2248 known = class_2246.field_10124 == null ? null : class_2248.byName(name);
        if (known != null) return known;
        boolean air = name.equals("cave_air") || name.equals("void_air");
        // A block name not found by byName still gives a new block here. It is air only for
        // cave_air and void_air, and opaque unless SEE_THROUGH matches the name. The game's block
        // registry instead answers an unknown id with air.
        return new class_2248(name, air, !air && !SEE_THROUGH.matcher(name).matches());
    }

    private static final class Hostile extends class_1314 implements class_1569 {
        Hostile(class_1937 world) {
            super(world);
        }
    }

    private static final class Villager extends class_3988 {
        Villager(class_1937 world) {
            super(world);
        }
    }

    private static final class Animal extends class_1429 {
        Animal(class_1937 world) {
            super(world);
        }
    }

    private static final class HostileAnimal extends class_1429 implements class_1569 {
        HostileAnimal(class_1937 world) {
            super(world);
        }
    }

    private static final class Other extends class_1296 {
        Other(class_1937 world) {
            super(world);
        }
    }
}
