package yun.shan.musicplayer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import yun.shan.musicplayer.music.allmusic.AllMusicSync;
import yun.shan.musicplayer.music.ui.FloatingLyricsWidget;
import yun.shan.musicplayer.music.ui.FloatingSpectrumWidget;
import yun.shan.musicplayer.music.ui.NowPlayingToast;

/**
 * MusicPlayer mod entry point.
 */
@Environment(EnvType.CLIENT)
public class Musicplayer implements ClientModInitializer {

    public static final String MODID = "musicplayer";
    private static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    @Override
    public void onInitializeClient() {
        MusicSettings.load();
        KeyBindings.register();
        MusicCommands.register();
        AllMusicSync.register();

        // Render the floating lyrics + spectrum overlays onto every screen, plus the
        // mouse hooks that let the lyrics panel be dragged.
        ScreenEvents.BEFORE_INIT.register((client, screen, w, h) -> {
            ScreenEvents.afterRender(screen).register((s, ctx, mouseX, mouseY, delta)
                    -> { FloatingLyricsWidget.onScreenRender(mouseX, mouseY);
                         FloatingSpectrumWidget.onScreenRender(); });
            // Clicks handled by the floating lyrics panel are not passed on to the screen.
            ScreenMouseEvents.allowMouseClick(screen).register(
                    (s, mouseX, mouseY, button) -> !FloatingLyricsWidget.onMousePressed(s, mouseX, mouseY, button));
            ScreenMouseEvents.afterMouseRelease(screen).register(
                    (s, mouseX, mouseY, button) -> FloatingLyricsWidget.onMouseReleased(button));
        });

        // HUD overlays (no screen open): floating lyrics, spectrum, now-playing toast.
        HudRenderCallback.EVENT.register((ctx, tickDelta) -> {
            FloatingLyricsWidget.onHudRender();
            FloatingSpectrumWidget.onHudRender();
            NowPlayingToast.renderHud();
        });

        LOGGER.info("MusicPlayer mod initialised — press M in-game to open");
    }
}
