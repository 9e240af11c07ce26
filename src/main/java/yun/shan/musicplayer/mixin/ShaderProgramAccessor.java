/*
 * Generates a static setter for the target class's static activeProgramGlRef field. The
 * AssertionError body is replaced when the accessor is applied.
 */
package yun.shan.musicplayer.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5944;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_5944.class)
public interface ShaderProgramAccessor {
	@Accessor("activeProgramGlRef")
	static void musicplayer$setActiveProgramGlRef(int ref) {
		throw new AssertionError();
	}
}
