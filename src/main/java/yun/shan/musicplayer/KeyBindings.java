/*
 * Declares six class_304 bindings, registers them through Fabric's KeyBindingHelper, and hooks
 * onClientTick onto the end of each client tick. That handler first advances the player's automix
 * and the ambient controller on every tick. It then handles each binding in turn: it opens or
 * closes the player screen, flips the lyric or spectrum flag in MusicSettings and shows a hint, or
 * passes play/pause, previous and next to the shared MusicPlayerGui instance. Only OPEN_GUI gets a
 * concrete GLFW key (M); the other five use class_3675.field_16237.method_1444() as their key
 * code.
 */
package yun.shan.musicplayer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

import yun.shan.musicplayer.ambient.AmbientMusicController;
import yun.shan.musicplayer.music.MusicPlayerGui;

/** 快捷键注册。除打开界面（M）外默认不绑定，可在「键位控制」菜单中按需绑定 */
@Environment(EnvType.CLIENT)
public final class KeyBindings {

    /**
     * All six bindings share the key.categories.musicplayer category and the
     * class_3675.class_307.field_1668 key type, and differ only in their translation key and key
     * code.
     */
    public static final class_304 OPEN_GUI = new class_304("key.musicplayer.open",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_M, "key.categories.musicplayer");
    public static final class_304 TOGGLE_LYRICS = new class_304("key.musicplayer.toggle_lyrics",
            class_3675.class_307.field_1668, class_3675.field_16237.method_1444(), "key.categories.musicplayer");
    public static final class_304 TOGGLE_SPECTRUM = new class_304("key.musicplayer.toggle_spectrum",
            class_3675.class_307.field_1668, class_3675.field_16237.method_1444(), "key.categories.musicplayer");
    public static final class_304 PLAY_PAUSE = new class_304("key.musicplayer.play_pause",
            class_3675.class_307.field_1668, class_3675.field_16237.method_1444(), "key.categories.musicplayer");
    public static final class_304 PREV_TRACK = new class_304("key.musicplayer.prev_track",
            class_3675.class_307.field_1668, class_3675.field_16237.method_1444(), "key.categories.musicplayer");
    public static final class_304 NEXT_TRACK = new class_304("key.musicplayer.next_track",
            class_3675.class_307.field_1668, class_3675.field_16237.method_1444(), "key.categories.musicplayer");

    private KeyBindings() {}

    /**
     * Each call registers the six bindings and adds another onClientTick listener to
     * END_CLIENT_TICK, so it is meant to run once during client setup.
     */
    public static void register() {
        KeyBindingHelper.registerKeyBinding(OPEN_GUI);
        KeyBindingHelper.registerKeyBinding(TOGGLE_LYRICS);
        KeyBindingHelper.registerKeyBinding(TOGGLE_SPECTRUM);
        KeyBindingHelper.registerKeyBinding(PLAY_PAUSE);
        KeyBindingHelper.registerKeyBinding(PREV_TRACK);
        KeyBindingHelper.registerKeyBinding(NEXT_TRACK);
        ClientTickEvents.END_CLIENT_TICK.register(KeyBindings::onClientTick);
    }

    /**
     * mc is the client instance passed in by the tick event, and it is used for the screen checks
     * below.
     */
    private static void onClientTick(class_310 mc) {
        // 无论 GUI 是否打开，都驱动混音
        MusicPlayerGui.INSTANCE.tickAutomix();
        // 环境自动选曲
        AmbientMusicController.tick();

        // Each while loop runs its body once for every true result from method_1436, so several
        // triggers of one binding within a tick are all handled. If field_1755 holds some other
        // screen, the press is consumed and nothing changes.
        while (OPEN_GUI.method_1436()) {
            if (mc.field_1755 == null) mc.method_1507(MusicPlayerGui.INSTANCE);
            else if (mc.field_1755 instanceof MusicPlayerGui) mc.method_1507(null);
        }
        while (TOGGLE_LYRICS.method_1436()) {
            // The flag changes in memory only; MusicSettings.save() is not called from these
            // toggles.
            MusicSettings.showLyrics = !MusicSettings.showLyrics;
            hint("浮动歌词 " + (MusicSettings.showLyrics ? "已开启" : "已关闭"));
        }
        while (TOGGLE_SPECTRUM.method_1436()) {
            MusicSettings.showSpectrum = !MusicSettings.showSpectrum;
            hint("频谱可视化 " + (MusicSettings.showSpectrum ? "已开启" : "已关闭"));
        }
        // These three go straight to the shared MusicPlayerGui instance, whether or not that
        // screen is currently shown.
        while (PLAY_PAUSE.method_1436())  { MusicPlayerGui.INSTANCE.togglePlay(); }
        while (PREV_TRACK.method_1436())  { MusicPlayerGui.INSTANCE.playPrevPublic(); }
        while (NEXT_TRACK.method_1436())  { MusicPlayerGui.INSTANCE.playNextPublic(); }
    }

    private static void hint(String msg) {
        class_310 mc = class_310.method_1551();
        // When field_1724 is null the message is skipped, so a toggle still changes the setting,
        // just without a hint. The text is prefixed with [MusicPlayer], while command feedback
        // uses [Melodify].
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("[MusicPlayer] " + msg), true);
    }
}
