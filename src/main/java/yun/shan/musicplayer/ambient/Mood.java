/*
 * Lists the moods, each with a display label and a space-separated string of search keywords.
 * MoodDecider emits the display labels, byDisplay looks them up, and AmbientMusicController picks
 * one of the keywords.
 */
package yun.shan.musicplayer.ambient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum Mood {
    CALM("宁静", "轻音乐 治愈钢琴曲 纯音乐"),
    EXPLORE("探索", "轻快纯音乐 旅行 民谣"),
    COMBAT("战斗", "激烈战斗bgm dubstep电子 金属摇滚 燃系epic"),
    TENSE("紧张", "悬疑配乐 暗黑氛围 惊悚bgm"),
    EERIE("诡异", "空灵 迷幻 暗黑氛围"),
    EPIC("史诗", "史诗音乐 交响史诗 大气纯音乐"),
    PASTORAL("田园", "田园民谣 治愈民谣 轻音乐"),
    UNDERGROUND("地下", "暗黑氛围 低沉纯音乐 悬疑配乐"),
    NIGHT("夜晚", "深夜电台 舒缓 助眠音乐"),
    UNDERWATER("水底", "空灵纯音乐 治愈 冥想音乐"),
    BUILD("建造", "lofi 轻松纯音乐 咖啡厅音乐"),
    REST("休憩", "白噪音 冥想音乐 环境音乐"),
    NETHER("下界", "工业金属 暗黑电子 燃向纯音乐"),
    END("末地", "空灵氛围 冥想音乐 太空音乐");

    public final String display;
    public final String keywords;

    Mood(String display, String keywords) {
        this.display = display;
        this.keywords = keywords;
    }

    /**
     * Linear search by exact display text; null or unmatched text gives null.
     */
    public static Mood byDisplay(String label) {
        if (label == null) return null;
        for (Mood m : values()) {
            if (m.display.equals(label)) return m;
        }
        return null;
    }
}
