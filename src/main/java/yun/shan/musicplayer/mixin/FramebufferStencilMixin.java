/*
 * Runs after the target's initFbo completes and converts its depth texture to one that also has
 * stencil bits. It works only when StencilSupport is enabled, field_1478 is set and
 * FramebufferAccessor reports a positive texture id. The texture is reallocated in place as 32-bit
 * float depth with 8-bit stencil, then reattached at the combined depth-stencil point. Afterwards
 * texture 0 and framebuffer 0 are bound.
 */
package yun.shan.musicplayer.mixin;

import com.mojang.blaze3d.platform.GlStateManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yun.shan.musicplayer.render.StencilSupport;

@Environment(EnvType.CLIENT)
@Mixin(class_276.class)
public abstract class FramebufferStencilMixin {

	@Inject(method = "initFbo", at = @At("TAIL"))
	private void musicplayer$addStencilBits(int width, int height, boolean getError, CallbackInfo ci) {
		class_276 self = (class_276) (Object) this;
		if (!StencilSupport.isEnabled()) return;
		if (!self.field_1478) return;

		int oldDepth = ((FramebufferAccessor) self).musicplayer$getDepthAttachment();
		// A non-positive id means there is no depth texture to convert.
		if (oldDepth <= 0) return;

		// Reallocate the depth texture with stencil bits and move it to the depth-stencil attachment
		GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, self.field_1476);
		GlStateManager._bindTexture(oldDepth);
		// Null data allocates storage of field_1482 by field_1481 without uploading pixels.
		// DEPTH32F_STENCIL8 requires the DEPTH_STENCIL format with the
		// FLOAT_32_UNSIGNED_INT_24_8_REV type.
		GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH32F_STENCIL8,
				self.field_1482, self.field_1481, 0,
				GL30.GL_DEPTH_STENCIL, GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV, null);
		GlStateManager._bindTexture(0);

		// Clearing the depth-only point first leaves the texture attached only through
		// DEPTH_STENCIL_ATTACHMENT, which feeds both depth and stencil tests.
		GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
				GL11.GL_TEXTURE_2D, 0, 0);
		GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
				GL11.GL_TEXTURE_2D, oldDepth, 0);
		// Binds framebuffer 0 rather than whatever was bound before this hook ran.
		GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
	}
}
