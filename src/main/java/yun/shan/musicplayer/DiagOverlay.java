/*
 * Draws a diagnostic panel: a dark translucent rectangle holding one sample line from each of four
 * fonts at fixed positions, then resets the render color.
 */
package yun.shan.musicplayer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.render.RenderUtil;

/** 诊断叠加层：在半透明底板上用各字体绘制测试文本。*/
@Environment(EnvType.CLIENT)
public final class DiagOverlay {

    private static TrueTypeFont gsf22, gsf18, bold36, sfui24;

    private DiagOverlay() {}

    public static void render() {
        // 懒加载字体
        if (gsf22 == null) {
            // gsf22 alone serves as the loaded flag, so all four fields are filled together on the
            // first call and reused on every later call.
            gsf22  = FontLoaders.gsf.get(22f);
            gsf18  = FontLoaders.gsf.get(18f);
            bold36 = FontLoaders.bold.get(36f);
            sfui24 = FontLoaders.sfui.get(24f);
        }
        int color = 0xFFFFFFFF;  // 打包为 ARGB

        // 深色半透明背景
        RenderUtil.drawRect(4, 4, 460, 132, 0xEE101018);

        gsf22.drawString("gsf22 浮动歌词测试 ABC", 10f, 10f, color);
        gsf18.drawString("gsf18 浮动歌词测试 ABC", 10f, 40f, color);
        bold36.drawString("bold36 歌词 ABC", 10f, 66f, color);
        sfui24.drawString("sfui24 歌词 ABC", 10f, 104f, color);

        RenderUtil.resetColor();
    }
}
