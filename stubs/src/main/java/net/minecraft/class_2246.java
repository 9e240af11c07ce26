// Stand-in for Minecraft 1.20.1's Blocks (intermediary class_2246), not part of the mod:
// air and the blocks the mod's ambient music looks for, named as in the game.
package net.minecraft;

public final class class_2246 {
    private class_2246() {}

    /**
     * Unlike Minecraft's Blocks, no block here enters a registry or carries hardness, sounds or
     * other settings; each keeps only a name and the air and opaque-full-cube flags.
     */
    public static final class_2248 field_10124 = new class_2248("air", true, false);

    // 深暗之域（幽匿）
    public static final class_2248 field_37568 = solid("sculk");
    public static final class_2248 field_37570 = solid("sculk_catalyst");
    public static final class_2248 field_28108 = thin("sculk_sensor");
    public static final class_2248 field_37571 = thin("sculk_shrieker");
    public static final class_2248 field_37569 = thin("sculk_vein");
    public static final class_2248 field_38420 = solid("reinforced_deepslate");
    // 海底神殿
    public static final class_2248 field_10135 = solid("prismarine");
    public static final class_2248 field_10006 = solid("prismarine_bricks");
    public static final class_2248 field_10297 = solid("dark_prismarine");
    public static final class_2248 field_10174 = solid("sea_lantern");
    // 要塞
    public static final class_2248 field_10056 = solid("stone_bricks");
    public static final class_2248 field_10065 = solid("mossy_stone_bricks");
    public static final class_2248 field_10416 = solid("cracked_stone_bricks");
    public static final class_2248 field_10552 = solid("chiseled_stone_bricks");
    public static final class_2248 field_10387 = solid("infested_stone_bricks");
    // 堡垒遗迹
    public static final class_2248 field_23869 = solid("blackstone");
    public static final class_2248 field_23873 = solid("polished_blackstone");
    public static final class_2248 field_23874 = solid("polished_blackstone_bricks");
    public static final class_2248 field_23880 = solid("gilded_blackstone");
    public static final class_2248 field_23876 = solid("chiseled_polished_blackstone");
    public static final class_2248 field_22091 = solid("basalt");
    public static final class_2248 field_23151 = solid("polished_basalt");
    // 村庄工作站
    public static final class_2248 field_9980 = solid("crafting_table");
    public static final class_2248 field_16336 = solid("cartography_table");
    public static final class_2248 field_16334 = solid("smoker");
    public static final class_2248 field_16331 = solid("fletching_table");
    public static final class_2248 field_10083 = solid("loom");
    public static final class_2248 field_16333 = solid("blast_furnace");
    public static final class_2248 field_16337 = thin("grindstone");
    public static final class_2248 field_16335 = thin("stonecutter");
    public static final class_2248 field_16329 = solid("smithing_table");
    public static final class_2248 field_16332 = thin("bell");
    public static final class_2248 field_17563 = thin("composter");
    public static final class_2248 field_16328 = solid("barrel");

    private static class_2248 solid(String name) {
        return new class_2248(name, false, true);
    }

    private static class_2248 thin(String name) {
        return new class_2248(name, false, false);
    }
}
