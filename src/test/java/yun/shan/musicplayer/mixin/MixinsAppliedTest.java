/*
 * Loads game classes through Launch.classLoader() and checks by reflection that the mod's mixins
 * were woven in. class_276 must implement FramebufferAccessor and gain a method whose name ends in
 * "$addStencilBits". Calling the static setter on ShaderProgramAccessor must write into
 * field_29486 of class_5944. Every lookup goes by name through that loader, not the test's own.
 */
package yun.shan.musicplayer.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import standin.loader.Launch;

/** The start job: the loader reads fabric.mod.json and the refmap, and the mod's mixins land in the game classes. */
class MixinsAppliedTest {

    @Test
    void mixinsAreAppliedThroughTheLoader() throws Exception {
        ClassLoader loader = Launch.classLoader();
        Class<?> framebuffer = Class.forName("net.minecraft.class_276", false, loader);
        // FramebufferAccessor is also resolved through the same loader. A copy from a different
        // loader is a different Class, and isAssignableFrom would then be false.
        assertTrue(Class.forName(FramebufferAccessor.class.getName(), false, loader).isAssignableFrom(framebuffer));
        assertTrue(Arrays.stream(framebuffer.getDeclaredMethods()).anyMatch(m -> m.getName().endsWith("$addStencilBits")));

        // 42 is only a marker, which the reflective read of the static field below must find.
        Class.forName(ShaderProgramAccessor.class.getName(), true, loader)
                .getMethod("musicplayer$setActiveProgramGlRef", int.class).invoke(null, 42);
        Field active = Class.forName("net.minecraft.class_5944", false, loader).getDeclaredField("field_29486");
        active.setAccessible(true);
        assertEquals(42, active.getInt(null));
    }
}
