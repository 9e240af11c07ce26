// Stand-in for Fabric API's KeyBindingHelper (fabric-key-binding-api-v1), not part of the mod.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final Set<String> REGISTERED = new HashSet<>();

    private KeyBindingHelper() {}

    /**
     * The binding already receives presses and options.txt entries from its constructor on (see
     * class_304); this refuses an id registered twice, as Fabric does.
     */
    public static synchronized class_304 registerKeyBinding(class_304 binding) {
        if (!REGISTERED.add(binding.getId())) {
            throw new IllegalArgumentException("Attempted to register a key binding twice: " + binding.getId());
        }
        return binding;
    }
}
