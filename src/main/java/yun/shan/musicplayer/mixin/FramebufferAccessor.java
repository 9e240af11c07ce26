/*
 * Adds a getter to the mixed-in class that returns the int value of its depthAttachment field.
 */
package yun.shan.musicplayer.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_276.class)
public interface FramebufferAccessor {
	@Accessor("depthAttachment")
	int musicplayer$getDepthAttachment();
}
