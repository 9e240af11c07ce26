package yun.shan.musicplayer.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

/**
 * Masked Kawase blur behind GUI elements.
 *
 * <p>{@link #blurBehind} draws the caller's mask into a screen-sized
 * {@link #mask} target, then lets {@link KawaseBlur} blur the main
 * framebuffer and composite it back only where the mask was drawn.
 */
@Environment(EnvType.CLIENT)
public final class PostProcessing {

    private PostProcessing() {}

    private static class_276 mask;

    public static void blurBehind(Runnable drawMask, int iterations, float offset) {
        class_310 mc = class_310.method_1551();
        class_276 main = mc.method_1522();

        // Recreate the mask target when the main framebuffer size changes.
        if (mask == null || mask.field_1482 != main.field_1482 || mask.field_1481 != main.field_1481) {
            if (mask != null) mask.method_1238();
            mask = new class_6367(main.field_1482, main.field_1481, false, class_310.field_1703);
        }

        // Draw the mask into the cleared mask target.
        mask.method_1230(class_310.field_1703);
        mask.method_1235(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderUtil.resetColor();
        drawMask.run();

        main.method_1235(true);
        RenderUtil.resetColor();
        KawaseBlur.render(mask.method_30277(), iterations, offset);
        RenderUtil.resetColor();
    }

}
