/*
 * Shows a page listing music files found under a directory, with an editable path box and a scan
 * button above the list. doScan hands the directory to LocalLibrary.scan and swaps in the list its
 * callback delivers. draw lays out the header and records the box position that mouseClicked later
 * hit-tests, so a click before the first draw tests against zero coordinates. Keys edit the path
 * only while the box is focused, and clicking a row plays the whole list from that row.
 */
package yun.shan.musicplayer.music.ui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.LocalLibrary;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.render.RenderUtil;

@Environment(EnvType.CLIENT)
public final class LocalPage extends MusicPage {

    /**
     * Always replaced by a new list, never changed in place; a scan starts it empty and the
     * callback assigns the result.
     */
    private volatile List<SongInfo> songs = new ArrayList<>();
    /**
     * scanned stops onShow from rescanning on every visit; scanning tells an empty list that is
     * still loading apart from one that found nothing.
     */
    private boolean scanned = false, scanning = false;
    private String pathInput = "";
    private boolean pathFocused = false;

    private float pathBoxX, pathBoxY, pathBoxW;
    private static final float PATH_BOX_H = 56, BTN_W = 72, HDR_H = 80;

    private float focusK = 0f, btnHoverK = 0f;

    public LocalPage(MusicHost host) {
        super(host);
        pathInput = effectiveDir();
    }

    /**
     * Prefers the saved directory and falls back to the library default when it is null or blank.
     */
    private String effectiveDir() {
        String custom = MusicSettings.localMusicDir;
        return (custom != null && !custom.isBlank()) ? custom : LocalLibrary.defaultDir();
    }

    /**
     * A blank box scans the default directory but saves an empty string, so effectiveDir keeps
     * falling back to the default later.
     */
    private void doScan() {
        String dir = pathInput.isBlank() ? LocalLibrary.defaultDir() : pathInput;
        MusicSettings.localMusicDir = pathInput.isBlank() ? "" : pathInput;
        scanned = true;
        scanning = true;
        songs = new ArrayList<>();
        LocalLibrary.scan(dir, l -> {
            songs = l;
            scanning = false;
        });
    }

    @Override
    public void onShow() {
        if (scanned) return;
        pathInput = effectiveDir();
        doScan();
    }

    /**
     * Only resets state; the scan itself waits for the next onShow.
     */
    public void invalidate() {
        scanned = false;
        pathInput = effectiveDir();
        songs = new ArrayList<>();
    }

    @Override
    public void draw(int mx, int my) {
        stepScroll();
        float hdrY = cy + 12;
        // Leaves a 12-unit margin on each side and an 8-unit gap before the fixed-width button.
        pathBoxW = cw - 24 - BTN_W - 8;
        pathBoxX = cx + 12; pathBoxY = hdrY;

        focusK = M3.Motion.step(focusK, pathFocused ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        MusicWidgets.searchBar(pathBoxX, pathBoxY, pathBoxW, PATH_BOX_H, pathInput, "扫描目录路径…", pathFocused, focusK);

        float btnX = pathBoxX + pathBoxW + 8;
        boolean btnHovered = mx >= btnX && mx <= btnX + BTN_W && my >= pathBoxY && my <= pathBoxY + PATH_BOX_H;
        btnHoverK = M3.Motion.step(btnHoverK, btnHovered ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        MusicWidgets.filledButton(btnX, pathBoxY, BTN_W, PATH_BOX_H, "扫描", btnHoverK, 0);

        float listY = cy + HDR_H, listH = ch - HDR_H;
        float contentH = songs.size() * MusicWidgets.ROW_H;
        // clampScroll subtracts ch again, so the scroll limit works out to contentH - listH,
        // letting the last row reach the bottom of the list area below the 80-unit header.
        clampScroll(contentH + ch - listH);
        RenderUtil.scissorStart(cx, listY, cw, listH);
        float oy = listY - scrollY;
        for (int i = 0; i < songs.size(); i++) {
            SongInfo s = songs.get(i);
            float ry = oy + i * MusicWidgets.ROW_H;
            if (ry + MusicWidgets.ROW_H < listY || ry > listY + listH) continue;
            // The my >= listY test keeps rows scrolled up under the header from showing hover.
            boolean hovered = mx >= cx && mx <= cx + cw && my >= ry && my <= ry + MusicWidgets.ROW_H && my >= listY;
            MusicWidgets.drawSongRow(cx, ry, cw, s.name, s.artist, s.coverUrl, host.isPlaying(s), hover(i, hovered), 0);
        }
        RenderUtil.scissorEnd();
        if (songs.isEmpty()) {
            if (scanning) MusicWidgets.loadingState(cx + cw / 2f, cy + ch / 2f, "扫描中…");
            else M3.Type.bodyLarge().drawCenteredString("未找到本地音乐文件", cx + cw / 2f, cy + ch / 2f,
                    MusicWidgets.onSurfaceVariant().getRGB());
        }
    }

    @Override
    public boolean mouseClicked(int mx, int my, int btn) {
        // Every click resets focus, so clicking anywhere outside the box unfocuses it.
        pathFocused = mx >= pathBoxX && mx <= pathBoxX + pathBoxW &&
                my >= pathBoxY && my <= pathBoxY + PATH_BOX_H;

        float btnX = pathBoxX + pathBoxW + 8;
        if (mx >= btnX && mx <= btnX + BTN_W && my >= pathBoxY && my <= pathBoxY + PATH_BOX_H) {
            doScan(); return true;
        }

        float listY = cy + HDR_H, oy = listY - scrollY;
        for (int i = 0; i < songs.size(); i++) {
            float ry = oy + i * MusicWidgets.ROW_H;
            // Ignores clicks above or below the list area, so rows hidden under the header or past
            // the bottom cannot be hit.
            if (my < listY || my > cy + ch) continue;
            if (mx >= cx && mx <= cx + cw && my >= ry && my <= ry + MusicWidgets.ROW_H) {
                host.playQueue(songs, i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyTyped(char c, int key) {
        if (!pathFocused) return false;
        // legacy key codes: 14 backspace, 28 enter, 1 escape, 47 V
        if (key == 14) {
            if (!pathInput.isEmpty()) pathInput = pathInput.substring(0, pathInput.length() - 1);
            return true;
        }
        if (key == 28) {
            doScan(); pathFocused = false; return true;
        }
        if (key == 1) {
            pathFocused = false; return true;
        }
        // With left control held, appends each non-control character of the fetched string, so
        // line breaks and tabs never enter the path.
        if (key == 47
                && GLFW.glfwGetKey(class_310.method_1551().method_22683().method_4490(),
                GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS) {
            String clip = class_310.method_1551().field_1774.method_1460();
            if (clip != null && !clip.isEmpty())
                for (char ch : clip.toCharArray())
                    if (!Character.isISOControl(ch)) pathInput += ch;
            return true;
        }
        // c > 0 drops key events that carry no character.
        if (c > 0 && !Character.isISOControl(c)) { pathInput += c; return true; }
        return false;
    }
}
