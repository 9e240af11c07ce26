/*
 * Encodes text as a QR code with ZXing's QRCodeWriter and copies it into a plain boolean grid for
 * drawing.
 */
package yun.shan.musicplayer.util;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** 二维码生成（登录扫码用）。 */
public final class QrUtil {
    private QrUtil() {}

    /**
     * 把内容编码成方形模块矩阵 m[行][列]，true 为深色。
     * 每个模块占一格，四周带标准的 4 格静区：drawQr 按 m.length 等分画布、把浅色格画成白色，
     * 而底板是深色，所以白边必须在矩阵里。
     */
    public static boolean[][] matrixOf(String content) {
        BitMatrix bits;
        try {
            // Width and height 0 let ZXing render at its smallest size, and the UTF-8 hint keeps
            // non-ASCII content intact.
            bits = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0,
                    Map.of(EncodeHintType.MARGIN, 4, EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            // The checked WriterException is rethrown as IllegalArgumentException, so callers see
            // unencodable content as an argument error.
            throw new IllegalArgumentException("二维码内容无法编码", e);
        }
        int n = bits.getWidth();
        boolean[][] m = new boolean[n][n];
        for (int row = 0; row < n; row++)
            for (int col = 0; col < n; col++)
                m[row][col] = bits.get(col, row);
        return m;
    }
}
