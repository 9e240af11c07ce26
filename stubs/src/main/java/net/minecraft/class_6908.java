// Stand-in for Minecraft 1.20.1's BiomeTags (intermediary class_6908), not part of the mod:
// the tags the mod asks about.
package net.minecraft;

public final class class_6908 {
    private class_6908() {}

    public static final class_6862<class_1959> field_36508 = of("is_deep_ocean");
    public static final class_6862<class_1959> field_36509 = of("is_ocean");
    public static final class_6862<class_1959> field_36510 = of("is_beach");
    public static final class_6862<class_1959> field_36511 = of("is_river");
    public static final class_6862<class_1959> field_36512 = of("is_mountain");
    public static final class_6862<class_1959> field_36514 = of("is_hill");
    public static final class_6862<class_1959> field_36516 = of("is_jungle");
    public static final class_6862<class_1959> field_36517 = of("is_forest");

    private static class_6862<class_1959> of(String id) {
        return class_6862.method_40092(class_7924.field_41236, new class_2960(id));
    }
}
