/*
 * Keeps a process-wide flag and, on the first enable call, rebuilds the main framebuffer at its
 * existing size.
 */
package yun.shan.musicplayer.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_310;

/**
 * Opt-in switch that re-creates the main framebuffer for stencil use.
 */
@Environment(EnvType.CLIENT)
public final class StencilSupport {

    /**
     * volatile, so a value set on one thread is seen by isEnabled on any other.
     */
    private static volatile boolean enabled = false;

    private StencilSupport() {}

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Marks stencil support as enabled and resizes the main framebuffer at
     * its current size so it is re-created. Only the first call has an effect.
     */
    public static void enable() {
        if (enabled) return;
        // Set before the rebuild, so a second call returns at once even if that rebuild throws.
        enabled = true;
        class_310 mc = class_310.method_1551();
        class_276 fb = mc.method_1522();
        fb.method_1234(fb.field_1482, fb.field_1481, class_310.field_1703);
    }
}
