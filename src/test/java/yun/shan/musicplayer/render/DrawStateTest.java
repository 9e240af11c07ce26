package yun.shan.musicplayer.render;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import com.mojang.blaze3d.systems.RenderSystem;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import yun.shan.musicplayer.InGame;
import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.ui.MusicWidgets;

/** Drawing helpers in the stand-in game's GL context: what they leave of the caller's state, and what they draw at a fixed scale. */
class DrawStateTest {

    @Test
    void lyricBlurGivesTheStencilTestBackAndTheWaveFollowsItsPhaseAtAFixedScale() throws Throwable {
        InGame.run(Scene.class, "run");
    }

    public static final class Scene {
        public static void run() throws Exception {
            class_310 mc = InGame.start();
            InGame.frames(1);
            class_276 main = mc.method_1522();
            // the lyric blur hands the caller's stencil test back as it found it
            main.method_1235(true);
            GL11.glEnable(GL11.GL_STENCIL_TEST);
            LyricBlurFbo.begin();
            LyricBlurFbo.blurAndComposite(1f, 0f, 100f, 10f);
            assertTrue(GL11.glIsEnabled(GL11.GL_STENCIL_TEST), "stencil test left on");
            GL11.glDisable(GL11.GL_STENCIL_TEST);

            // half a wave period apart, the wavy progress bar draws a different wave
            boolean follow = MusicSettings.followGuiScale;
            float fixed = MusicSettings.fixedGuiScale;
            MusicSettings.followGuiScale = false;
            MusicSettings.fixedGuiScale = 2f;
            try {
                assertNotEquals(wave(main, 0f), wave(main, (float) Math.PI));
            } finally {
                MusicSettings.followGuiScale = follow;
                MusicSettings.fixedGuiScale = fixed;
            }
        }

        private static ByteBuffer wave(class_276 main, float phase) {
            main.method_1235(true);
            GL11.glClearColor(0, 0, 0, 0);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            // in front of the camera, as a frame's GUI pass places it
            class_4587 modelView = RenderSystem.getModelViewStack();
            modelView.method_22903();
            modelView.method_46416(0f, 0f, -11000f);
            RenderSystem.applyModelViewMatrix();
            MusicWidgets.linearProgress(20, 40, 200, 0.5f, 3f, phase);
            modelView.method_22909();
            RenderSystem.applyModelViewMatrix();
            ByteBuffer px = BufferUtils.createByteBuffer(700 * 200 * 4);
            GL11.glReadPixels(0, main.field_1481 - 200, 700, 200, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
            return px;
        }
    }
}
