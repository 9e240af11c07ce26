// Stand-in for Minecraft 1.20.1's RegistryEntry (intermediary class_6880), not part of the mod.
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    /** value */
    T comp_349();

    /** getKey */
    Optional<class_5321<T>> method_40230();

    /** isIn: whether the entry carries the tag. */
    boolean method_40220(class_6862<T> tag);
}
