/*
 * Maps one EnvFeatures sample to a mood label using fixed rules checked from top to bottom, where
 * the first match wins. A label is either one Mood display or two joined by a slash.
 */
package yun.shan.musicplayer.ambient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MoodDecider {

    private MoodDecider() {}

    /** 规则决策主入口，输出单个或复合标签如 "下界/战斗" */
    public static String decide(EnvFeatures f) {
        // 极端事件优先
        if (f.enemyCount > 0) return Mood.COMBAT.display;

        // The Nether and End return here, so the later rules only ever see dimension 0.
        if (f.dimension == 1) {
            if (f.blockClue == 4) return compound(Mood.NETHER, Mood.COMBAT);
            return Mood.NETHER.display;
        }
        if (f.dimension == 2) return compound(Mood.END, Mood.EPIC);

        if (f.blockClue == 1) return Mood.EERIE.display;
        if (f.blockClue == 2) return compound(Mood.UNDERWATER, Mood.TENSE);
        // A stronghold clue counts only below y 16; higher up it falls through to the later rules.
        if (f.blockClue == 3 && f.y < 16) return compound(Mood.TENSE, Mood.EXPLORE);
        if (f.blockClue == 5) return Mood.PASTORAL.display;

        if (f.inWater) return Mood.UNDERWATER.display;
        if (f.y < 0 && f.openness < 0.3f) return compound(Mood.UNDERGROUND, Mood.TENSE);
        if (f.inBuilding) return compound(Mood.BUILD, Mood.REST);
        if (f.openness < 0.2f) return Mood.UNDERGROUND.display;

        if (f.thundering) return compound(Mood.TENSE, Mood.EERIE);
        if (f.raining) return Mood.CALM.display;

        // Night is the open range 0.55..0.95 of the day, i.e. ticks 13200 to 22800 exclusive; e.g.
        // 18000 gives 0.75, which is night.
        float t = f.timeOfDay / 24000f;
        boolean night = t > 0.55f && t < 0.95f;
        if (night) return Mood.NIGHT.display;

        if (f.biomeMountain && f.y > 100) return compound(Mood.EXPLORE, Mood.EPIC);
        if (f.biomeForest) return f.openness > 0.6f ? Mood.EXPLORE.display : Mood.CALM.display;
        if (f.biomeJungle) return Mood.EXPLORE.display;
        if (f.biomePlains) return Mood.CALM.display;
        if (f.biomeDesert) return Mood.EXPLORE.display;
        if (f.biomeOcean || f.biomeRiver || f.biomeBeach) return compound(Mood.UNDERWATER, Mood.CALM);

        // Fallback when no rule above matched.
        return Mood.REST.display;
    }

    /**
     * Joins with a slash, the separator pickKeyword splits on.
     */
    private static String compound(Mood a, Mood b) {
        return a.display + "/" + b.display;
    }
}
