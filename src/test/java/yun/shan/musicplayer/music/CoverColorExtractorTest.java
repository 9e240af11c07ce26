/*
 * Builds a uniform saturated-red cover and checks that tones 10, 40 and 90 of the primary palette
 * from CoverColorExtractor.extractScheme keep a CIE L* within 1.5 of their tone number.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class CoverColorExtractorTest {

    /** A saturated cover's palette gives up chroma, not lightness, where a tone lies outside sRGB. */
    @Test
    void tonesKeepTheirLightnessOnASaturatedCover() {
        BufferedImage cover = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) cover.setRGB(x, y, 0xFF2020);
        CoverColorExtractor.MonetScheme scheme = CoverColorExtractor.extractScheme(cover);
        for (int tone : new int[] {10, 40, 90}) {
            assertEquals(tone, lightness(scheme.primary.get(tone)), 1.5, "tone " + tone);
        }
    }

    /** CIE L* of an sRGB colour. */
    private static double lightness(Color c) {
        double[] lin = new double[3];
        int[] ch = {c.getRed(), c.getGreen(), c.getBlue()};
        for (int i = 0; i < 3; i++) {
            double v = ch[i] / 255.0;
            lin[i] = v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
        }
        double y = 0.2126 * lin[0] + 0.7152 * lin[1] + 0.0722 * lin[2];
        return y > 0.008856 ? 116 * Math.cbrt(y) - 16 : 903.3 * y;
    }
}
