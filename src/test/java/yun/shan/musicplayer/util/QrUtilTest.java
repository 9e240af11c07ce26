/*
 * Builds a QR matrix for a URL that contains non-ASCII text and checks that it is square with an
 * all-light outer ring of modules. It then renders the matrix at 4 pixels per module and decodes
 * it with the QR reader to get back the same text, so the encoding must round-trip the non-ASCII
 * characters.
 */
package yun.shan.musicplayer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

class QrUtilTest {

    @Test
    void squareMatrixWithLightBorderThatAReaderDecodes() throws Exception {
        String content = "https://y.qq.com/login?key=登录-123";
        boolean[][] m = QrUtil.matrixOf(content);
        int n = m.length, scale = 4;
        for (boolean[] row : m) assertEquals(n, row.length);
        // true marks a dark module, so this requires every module in the first and last rows and
        // columns to be light.
        for (int i = 0; i < n; i++) assertFalse(m[0][i] || m[i][0] || m[n - 1][i] || m[i][n - 1]);

        int[] px = new int[n * scale * n * scale];
        for (int y = 0; y < n * scale; y++)
            for (int x = 0; x < n * scale; x++)
                px[y * n * scale + x] = m[y / scale][x / scale] ? 0xFF000000 : 0xFFFFFFFF;
        RGBLuminanceSource src = new RGBLuminanceSource(n * scale, n * scale, px);
        // HybridBinarizer turns the luminance into black and white for the reader, and the decoded
        // text must equal the input exactly.
        assertEquals(content, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText());
    }
}
