/*
 * Samples the player's surroundings into one plain feature record: dimension, biome id and tags, a
 * structure clue from nearby blocks, height, light, nearby mob counts, time, weather, openness,
 * health, water and whether the player seems enclosed. extract fills a fresh instance in one pass
 * from the player and world, and the private helpers read block states around the player's block
 * position. MoodDecider reads the result, toVector flattens it into numbers and describe renders
 * it as text.
 */
package yun.shan.musicplayer.ambient;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1429;
import net.minecraft.class_1569;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_3988;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_6908;
import net.minecraft.class_746;
import net.minecraft.class_7924;

@Environment(EnvType.CLIENT)
public final class EnvFeatures {

    /** 结构化提取的多维环境特征（向量化 + 描述兼用） */
    public static final int VECTOR_LEN = 24;

    // —— 位置 ——
    public int dimension;          // 0主世界 1下界 2末地
    public int biomeId;            // 注册表原始id（小类别编码）
    public int blockClue;          // 0无 1深暗 2海底 3要塞 4堡垒 5村庄
    public double y;
    // —— 光照/拥挤 ——
    public int lightLevel;
    public int enemyCount;
    public int neutralCount;
    public int villagerCount;
    // —— 世界 ——
    public long timeOfDay;
    public boolean raining;
    public boolean thundering;
    public float openness;        // 0~1 开阔度(室外成分)
    // —— 玩家 ——
    public float healthPct;
    public boolean inWater;
    public boolean inBuilding;    // 头上封顶+至少三面环墙
    // —— 群系倾向（小类别，供规则/描述） ——
    public boolean biomeForest;
    public boolean biomePlains;
    public boolean biomeOcean;
    public boolean biomeRiver;
    public boolean biomeMountain;
    public boolean biomeDesert;
    public boolean biomeJungle;
    public boolean biomeBeach;
    public String biomeKeyPath = "unknown";

    private EnvFeatures() {}

    /**
     * Block sets matched by sniffBlockClue. Each set maps to one clue code, checked in the order
     * deep dark, monument, stronghold, bastion, village.
     */
    private static final Set<class_2248> DEEP_DARK = Set.of(
            class_2246.field_37568, class_2246.field_37570, class_2246.field_28108,
            class_2246.field_37571, class_2246.field_37569, class_2246.field_38420);
    private static final Set<class_2248> MONUMENT = Set.of(
            class_2246.field_10135, class_2246.field_10006, class_2246.field_10297, class_2246.field_10174);
    private static final Set<class_2248> STRONGHOLD = Set.of(
            class_2246.field_10056, class_2246.field_10065, class_2246.field_10416,
            class_2246.field_10552, class_2246.field_10387);
    private static final Set<class_2248> BASTION = Set.of(
            class_2246.field_23869, class_2246.field_23873, class_2246.field_23874,
            class_2246.field_23880, class_2246.field_23876,
            class_2246.field_22091, class_2246.field_23151);
    private static final Set<class_2248> VILLAGE = Set.of(
            class_2246.field_9980, class_2246.field_16336, class_2246.field_16334, class_2246.field_16331,
            class_2246.field_10083, class_2246.field_16333, class_2246.field_16337,
            class_2246.field_16335, class_2246.field_16329, class_2246.field_16332, class_2246.field_17563, class_2246.field_16328);

    public static EnvFeatures extract(class_746 player, class_638 world) {
        EnvFeatures f = new EnvFeatures();
        // Null input returns the defaults: dimension 0, zero counts and flags, healthPct 0 and
        // biomeKeyPath "unknown".
        if (player == null || world == null) return f;
        class_2338 pos = player.method_24515();
        class_5321<class_1937> dimKey = world.method_27983();
        // Only two dimension keys map to 1 and 2; every other dimension counts as 0.
        f.dimension = dimKey.equals(class_1937.field_25180) ? 1 : dimKey.equals(class_1937.field_25181) ? 2 : 0;

        // Biome lookups are wrapped so any failure leaves the remaining biome fields at their
        // defaults while extraction continues. Fields set before the failure keep their values.
        try {
            class_6880<class_1959> biome = world.method_23753(pos);
            f.biomeId = world.method_30349().method_30530(class_7924.field_41236).method_10206(biome.comp_349());
            biome.method_40230().ifPresent(k -> f.biomeKeyPath = k.method_29177().method_12832());
            f.biomeForest = biome.method_40220(class_6908.field_36517);
            f.biomeOcean = biome.method_40220(class_6908.field_36509) || biome.method_40220(class_6908.field_36508);
            f.biomeRiver = biome.method_40220(class_6908.field_36511);
            f.biomeMountain = biome.method_40220(class_6908.field_36512) || biome.method_40220(class_6908.field_36514);
            f.biomeJungle = biome.method_40220(class_6908.field_36516);
            f.biomeBeach = biome.method_40220(class_6908.field_36510);
            // Plains and desert are matched by substring of the key path, so any path containing
            // "plains", "meadow" or "desert" counts.
            f.biomePlains = f.biomeKeyPath.contains("plains") || f.biomeKeyPath.contains("meadow");
            f.biomeDesert = f.biomeKeyPath.contains("desert");
        } catch (Throwable ignored) {}

        // 结构线索（周围方块扫描）
        f.blockClue = sniffBlockClue(world, pos);

        f.y = player.method_23318();
        f.lightLevel = world.method_22339(pos);

        // Box grown by 16 blocks around the player's block. Only entities passing the method_5805
        // filter are counted, each once, by the first matching type in enemy, villager, neutral
        // order.
        class_238 box = new class_238(pos).method_1014(16.0);
        for (class_1308 e : world.method_8390(class_1308.class, box, class_1309::method_5805)) {
            if (e instanceof class_1569) f.enemyCount++;
            else if (e instanceof class_3988) f.villagerCount++;
            else if (e instanceof class_1429) f.neutralCount++;
        }

        // Reduced into one day cycle; e.g. 30500 becomes 6500.
        f.timeOfDay = world.method_8532() % 24000L;
        f.raining = world.method_8419();
        f.thundering = world.method_8546();
        f.openness = computeOpenness(world, pos);

        float maxH = player.method_6063();
        // A max health of zero or less falls back to 1.0 instead of dividing by it.
        f.healthPct = maxH > 0 ? player.method_6032() / maxH : 1.0f;
        f.inWater = player.method_5799() || player.method_5869();
        f.inBuilding = computeInBuilding(world, pos);
        return f;
    }

    private static int sniffBlockClue(class_638 world, class_2338 center) {
        // Scans a 3x3 column at height offsets -1, 0, 2 and 3, 36 blocks in all, and returns on
        // the first match. Within a block the set order decides the code, and across blocks the
        // first one in scan order wins.
        for (int dy : new int[]{-1, 0, 2, 3}) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    class_2248 b = world.method_8320(center.method_10069(dx, dy, dz)).method_26204();
                    if (DEEP_DARK.contains(b)) return 1;
                    if (MONUMENT.contains(b)) return 2;
                    if (STRONGHOLD.contains(b)) return 3;
                    if (BASTION.contains(b)) return 4;
                    if (VILLAGE.contains(b)) return 5;
                }
            }
        }
        return 0;
    }

    /** 开阔度：3x3 柱上方 2~6 格中非遮挡方块的比例 */
    private static float computeOpenness(class_638 world, class_2338 center) {
        int total = 0, open = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 2; dy <= 6; dy++) {
                    class_2338 p = center.method_10069(dx, dy, dz);
                    class_2680 st = world.method_8320(p);
                    total++;
                    // Air, or a state failing the method_26216 check, counts as open. With 45
                    // positions and 9 of them blocked, the result is 36/45 = 0.8.
                    if (st.method_26215() || !st.method_26216(world, p)) open++;
                }
            }
        }
        return total == 0 ? 1f : (float) open / total;
    }

    /** 头顶 6 格内有方块 且 四个水平方向各 5 格内至少三面有墙 */
    private static boolean computeInBuilding(class_638 world, class_2338 center) {
        // Rays start one block above the position. The upward ray is tested first, so a missing
        // roof returns false without scanning walls.
        class_2338 head = center.method_10084();
        if (!blockedWithin(world, head, 0, 1, 0, 6)) return false;
        int walls = 0;
        if (blockedWithin(world, head, 1, 0, 0, 5)) walls++;
        if (blockedWithin(world, head, -1, 0, 0, 5)) walls++;
        if (blockedWithin(world, head, 0, 0, 1, 5)) walls++;
        if (blockedWithin(world, head, 0, 0, -1, 5)) walls++;
        return walls >= 3;
    }

    /**
     * Steps 1 to maxSteps along the given unit direction, skipping the origin itself, and stops at
     * the first state passing method_26216.
     */
    private static boolean blockedWithin(class_638 world, class_2338 origin, int dx, int dy, int dz, int maxSteps) {
        for (int i = 1; i <= maxSteps; i++) {
            class_2338 p = origin.method_10069(dx * i, dy * i, dz * i);
            if (world.method_8320(p).method_26216(world, p)) return true;
        }
        return false;
    }

    /** 拼成特征向量（多数分量归一化到约 [0,1]） */
    public float[] toVector() {
        float[] v = new float[VECTOR_LEN];
        v[0] = dimension;                       // 0~2 本就是编码
        v[1] = biomeId;                         // 小类别编码
        v[2] = blockClue;                       // 小类别编码
        // Maps y from -64..320 onto 0..1; e.g. y=64 gives 128/384 ≈ 0.33. Heights outside that
        // range land outside 0..1.
        v[3] = (float) ((y + 64) / 384.0);      // Y 大致落到 0~1
        v[4] = lightLevel / 15f;
        // Counts are divided by 10 and capped at 1, so 10 or more mobs all read as 1.
        v[5] = Math.min(1f, enemyCount / 10f);
        v[6] = Math.min(1f, neutralCount / 10f);
        v[7] = Math.min(1f, villagerCount / 10f);
        v[8] = timeOfDay / 24000f;
        v[9] = raining ? 1 : 0;
        v[10] = thundering ? 1 : 0;
        v[11] = openness;
        v[12] = healthPct;
        v[13] = inWater ? 1 : 0;
        v[14] = inBuilding ? 1 : 0;
        // 15~23 预留
        return v;
    }

    /** 把特征格式化成可读文本 */
    public String describe() {
        String[] dims = {"主世界", "下界", "末地"};
        String[] clues = {"无", "深暗(幽匿)", "海底(海晶)", "要塞(石砖)", "堡垒(黑石)", "村庄(工作站)"};
        // Codes above a table's end are clamped to its last entry, and the day/night tag splits
        // the cycle at 12000 ticks.
        return String.format(
                "维度=%s 群系=%s(id%d) 方块线索=%s%n"
                        + "Y=%.0f 光照=%d 开阔度=%.2f 血量=%.0f%%%n"
                        + "敌人=%d 中立=%d 村民=%d%n"
                        + "时间=%d(%s) 雨=%b 雷=%b 水中=%b 室内=%b",
                dims[Math.min(dimension, 2)], biomeKeyPath, biomeId, clues[Math.min(blockClue, 5)],
                y, lightLevel, openness, healthPct * 100,
                enemyCount, neutralCount, villagerCount,
                timeOfDay, (timeOfDay < 12000 ? "昼" : "夜"),
                raining, thundering, inWater, inBuilding);
    }
}
