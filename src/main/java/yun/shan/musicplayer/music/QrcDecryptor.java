/*
 * Converts between hex strings and QRC text using a hand-written DES variant applied three times,
 * plus zlib. Round keys for both directions are built once at class load from the three 8-byte
 * parts of KEY. crypt pushes each 8-byte block through the three schedules; block does the initial
 * permutation, 16 Feistel rounds using f and the final permutation, and f expands the half, mixes
 * in the round key, applies the S-boxes through sbox and permutes with P. decryptHex decrypts and
 * then inflates; encryptHex deflates, pads and encrypts.
 */
package yun.shan.musicplayer.music;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * QQ 音乐 QRC 歌词的加密：十六进制 → 三重 DES（解-加-解，ECB，8 字节一块）→ zlib。
 * QQ 的 DES 不是标准 DES：字节按 32 位小端取位、S 盒有两处改动、子密钥移位后只留高 28 位，
 * 所以不能用 JDK 的 DESede。密钥是公开的固定串。
 */
@Environment(EnvType.CLIENT)
public final class QrcDecryptor {
    private QrcDecryptor() {}

    /**
     * Twenty-four ASCII bytes, read by tripleSchedule as three 8-byte keys at offsets 0, 8 and 16.
     */
    private static final byte[] KEY = "!@#)(*$%123ZXC!@!@#)(NHL".getBytes(StandardCharsets.US_ASCII);
    /**
     * Passed to schedule and tripleSchedule; DECRYPT stores round keys in reverse order.
     */
    private static final boolean ENCRYPT = true, DECRYPT = false;

    /**
     * Eight boxes of 64 entries each, indexed through sbox, which reorders the 6 input bits into
     * row and column.
     */
    private static final int[][] SBOX = {
        {14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7, 0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
         4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0, 15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13},
        {15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10, 3, 13, 4, 7, 15, 2, 8, 15, 12, 0, 1, 10, 6, 9, 11, 5,
         0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15, 13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9},
        {10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8, 13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
         13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7, 1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12},
        {7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15, 13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
         10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4, 3, 15, 0, 6, 10, 10, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14},
        {2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9, 14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
         4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14, 11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3},
        {12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11, 10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
         9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6, 4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13},
        {4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1, 13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
         1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2, 6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12},
        {13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7, 1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
         7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8, 2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11},
    };
    /** 轮函数输出置换 P：第 i 个输出位取 S 盒结果的第 P[i] 位（自高位数起）。 */
    private static final int[] P = {15, 6, 19, 20, 28, 11, 27, 16, 0, 14, 22, 25, 4, 17, 30, 9,
            1, 7, 23, 13, 31, 26, 2, 8, 18, 12, 29, 5, 21, 10, 3, 24};
    /**
     * Per-round left rotations; they add up to 28, so C and D come back to their starting value
     * after round 16.
     */
    private static final int[] KEY_SHIFT = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};
    /**
     * Bit numbers, in the addressing used by bit, taken from an 8-byte key part into the 28-bit C
     * half, filled from bit 31 downward.
     */
    private static final int[] KEY_PERM_C = {56, 48, 40, 32, 24, 16, 8, 0, 57, 49, 41, 33, 25, 17,
            9, 1, 58, 50, 42, 34, 26, 18, 10, 2, 59, 51, 43, 35};
    private static final int[] KEY_PERM_D = {62, 54, 46, 38, 30, 22, 14, 6, 61, 53, 45, 37, 29, 21,
            13, 5, 60, 52, 44, 36, 28, 20, 12, 4, 27, 19, 11, 3};
    /**
     * 48 selections: the first 24 index C directly, the last 24 index D after subtracting 27, e.g.
     * 40 picks bit 13 from the top of D.
     */
    private static final int[] KEY_COMPRESSION = {13, 16, 10, 23, 0, 4, 2, 27, 14, 5, 20, 9, 22, 18, 11, 3,
            25, 7, 15, 6, 26, 19, 12, 1, 40, 51, 30, 36, 46, 54, 29, 39, 50, 44, 32, 47, 43, 48, 38, 55,
            33, 52, 45, 41, 49, 35, 28, 31};

    /**
     * Static initializers run in textual order, so every table above must be declared before these
     * fields or schedule would read null arrays.
     */
    private static final int[][][] DECRYPT_KEYS = tripleSchedule(DECRYPT);
    private static final int[][][] ENCRYPT_KEYS = tripleSchedule(ENCRYPT);

    /** 解密 GetPlayLyricInfo 返回的 lyric / trans / roma 十六进制串，得到 QRC 明文。 */
    public static String decryptHex(String hex) {
        // trim drops surrounding whitespace; parseHex throws IllegalArgumentException for an odd
        // length or a non-hex character.
        byte[] data = HexFormat.of().parseHex(hex.trim());
        if (data.length % 8 != 0) throw new IllegalArgumentException("QRC 密文长度不是 8 的倍数");
        // Decrypts in place; the inflater then reads the same array.
        crypt(data, DECRYPT_KEYS);
        Inflater inf = new Inflater();
        inf.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            // Stops at the end of the zlib stream, so zero padding after it is never read.
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                // A zero-byte result with input used up or a dictionary requested can never
                // finish, so it is reported instead of looping forever.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
                    throw new IllegalArgumentException("QRC 数据不完整");
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("QRC 解压失败", e);
        } finally {
            // Releases the native zlib state on every path, including the thrown errors.
            inf.end();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** 反方向：zlib 压缩、补零到 8 字节整块、三重 DES 加密，输出大写十六进制（替身服务器下发歌词用）。 */
    public static String encryptHex(String plain) {
        Deflater def = new Deflater();
        def.setInput(plain.getBytes(StandardCharsets.UTF_8));
        def.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!def.finished()) out.write(buf, 0, def.deflate(buf));
        def.end();
        int n = out.size();
        // Rounds up to a multiple of 8 with zero fill, e.g. 13 bytes become 16, while 16 stay 16.
        byte[] data = new byte[(n + 7) / 8 * 8];
        System.arraycopy(out.toByteArray(), 0, data, 0, n);
        crypt(data, ENCRYPT_KEYS);
        // Uppercase hex; parseHex in decryptHex accepts either case.
        return HexFormat.of().withUpperCase().formatHex(data);
    }

    private static void crypt(byte[] data, int[][][] keys) {
        // Each block passes through all three schedules before the next one, with no chaining, so
        // equal plaintext blocks give equal ciphertext.
        for (int off = 0; off < data.length; off += 8)
            for (int[][] k : keys) block(data, off, k);
    }

    // ── QQ 的 DES 核心 ──────────────────────────────────────────────

    /** 第 b 位（按 4 字节一组小端排列）移到第 c 位。 */
    private static int bit(byte[] a, int off, int b, int c) {
        // Bits are numbered across two 32-bit little-endian words: word b/32, byte 3-(b%32)/8 in
        // it, bit 7-b%8 in that byte, e.g. b=0 is the top bit of byte 3 and b=32 the top bit of
        // byte 7.
        return ((a[off + (b / 32) * 4 + 3 - (b % 32) / 8] >> (7 - b % 8)) & 1) << c;
    }

    /** 32 位整数自高位数起的第 b 位移到第 c 位。 */
    private static int bitR(int a, int b, int c) {
        // e.g. bitR(a, 0, 7) moves the top bit to bit 7.
        return ((a >>> (31 - b)) & 1) << c;
    }

    /** 32 位整数自高位数起的第 b 位移到自高位数起的第 c 位。 */
    private static int bitL(int a, int b, int c) {
        // e.g. bitL(a, 31, 0) moves the lowest bit to the top.
        return ((a << b) & 0x80000000) >>> c;
    }

    private static void block(byte[] d, int off, int[][] keys) {
        // 初始置换
        int s0 = 0, s1 = 0;
        // Each g and j pair takes one bit into each half, filling from bit 31 downward, e.g. g=0,
        // j=0 places bits 57 and 56 at bit 31 of s0 and s1.
        for (int g = 0; g < 4; g++)
            for (int j = 0; j < 8; j++) {
                s0 |= bit(d, off, 57 + 2 * g - 8 * j, 31 - 8 * g - j);
                s1 |= bit(d, off, 56 + 2 * g - 8 * j, 31 - 8 * g - j);
            }
        // Fifteen rounds swap the halves; the sixteenth, below, writes into s0 without a swap.
        for (int i = 0; i < 15; i++) {
            int prev = s1;
            s1 = f(s1, keys[i]) ^ s0;
            s0 = prev;
        }
        s0 = f(s1, keys[15]) ^ s0;
        // 逆置换
        for (int i = 0; i < 8; i++) {
            // Output byte i lands at index (i+4)%8, e.g. i=0 at byte 4 and i=4 at byte 0; each
            // byte interleaves bits of s1 and s0.
            d[off + (i + 4) % 8] = (byte) (bitR(s1, i, 7) | bitR(s0, i, 6) | bitR(s1, i + 8, 5) | bitR(s0, i + 8, 4)
                    | bitR(s1, i + 16, 3) | bitR(s0, i + 16, 2) | bitR(s1, i + 24, 1) | bitR(s0, i + 24, 0));
        }
    }

    /**
     * Round function: the 32-bit half is expanded into the top 24 bits of t1 and t2, the six bytes
     * are XORed with the round key, split into eight 6-bit S-box inputs, and the eight 4-bit
     * outputs are permuted by P.
     */
    private static int f(int s, int[] key) {
        // 扩展置换 32 → 48 位，分两半各 24 位
        int t1 = bitL(s, 31, 0) | ((s & 0xf0000000) >>> 1) | bitL(s, 4, 5) | bitL(s, 3, 6)
                | ((s & 0x0f000000) >>> 3) | bitL(s, 8, 11) | bitL(s, 7, 12) | ((s & 0x00f00000) >>> 5)
                | bitL(s, 12, 17) | bitL(s, 11, 18) | ((s & 0x000f0000) >>> 7) | bitL(s, 16, 23);
        // Takes the low 16 bits of s and wraps bit 0 around, as t1 does with bit 31 at its start.
        int t2 = bitL(s, 15, 0) | ((s & 0x0000f000) << 15) | bitL(s, 20, 5) | bitL(s, 19, 6)
                | ((s & 0x00000f00) << 13) | bitL(s, 24, 11) | bitL(s, 23, 12) | ((s & 0x000000f0) << 11)
                | bitL(s, 28, 17) | bitL(s, 27, 18) | ((s & 0x0000000f) << 9) | bitL(s, 0, 23);
        // The six bytes line up with the six round-key bytes built by schedule.
        int[] x = {(t1 >>> 24) & 0xff, (t1 >>> 16) & 0xff, (t1 >>> 8) & 0xff,
                (t2 >>> 24) & 0xff, (t2 >>> 16) & 0xff, (t2 >>> 8) & 0xff};
        for (int i = 0; i < 6; i++) x[i] ^= key[i];
        // Inputs span byte boundaries, e.g. box 1 takes the low 2 bits of x[0] and the high 4 of
        // x[1]; box 0's output fills the top nibble.
        int r = (sbox(0, x[0] >> 2) << 28) | (sbox(1, ((x[0] & 3) << 4) | (x[1] >> 4)) << 24)
                | (sbox(2, ((x[1] & 0x0f) << 2) | (x[2] >> 6)) << 20) | (sbox(3, x[2] & 0x3f) << 16)
                | (sbox(4, x[3] >> 2) << 12) | (sbox(5, ((x[3] & 3) << 4) | (x[4] >> 4)) << 8)
                | (sbox(6, ((x[4] & 0x0f) << 2) | (x[5] >> 6)) << 4) | sbox(7, x[5] & 0x3f);
        int out = 0;
        // Output bit i, from the top, takes bit P[i] of r.
        for (int i = 0; i < 32; i++) out |= bitL(r, P[i], i);
        return out;
    }

    private static int sbox(int box, int a) {
        // Keeps bit 5, moves bit 0 to bit 4 and bits 4 to 1 down to 3 to 0, so the outer bits pick
        // one of four 16-entry rows, e.g. 33 maps to index 48.
        return SBOX[box][(a & 32) | ((a & 31) >> 1) | ((a & 1) << 4)];
    }

    private static int[][] schedule(int keyOff, boolean mode) {
        // Sixteen round keys of six bytes; each byte gets 8 bits, the first selected bit at bit 7.
        int[][] ks = new int[16][6];
        int c = 0, d = 0;
        // C and D are filled from bit 31 downward, leaving the low 4 bits zero.
        for (int i = 0; i < 28; i++) {
            c |= bit(KEY, keyOff, KEY_PERM_C[i], 31 - i);
            d |= bit(KEY, keyOff, KEY_PERM_D[i], 31 - i);
        }
        for (int i = 0; i < 16; i++) {
            int sh = KEY_SHIFT[i];
            // Rotates the 28 bits held in bits 31 to 4; the mask clears bits that spill below bit
            // 4, e.g. with sh=1 bit 31 moves to bit 4.
            c = ((c << sh) | (c >>> (28 - sh))) & 0xfffffff0;
            d = ((d << sh) | (d >>> (28 - sh))) & 0xfffffff0;
            // In DECRYPT mode round i's key is stored at 15-i, so block, which always runs keys 0
            // to 15, applies them last first.
            int[] k = ks[mode == DECRYPT ? 15 - i : i];
            for (int j = 0; j < 24; j++) k[j / 8] |= bitR(c, KEY_COMPRESSION[j], 7 - j % 8);
            for (int j = 24; j < 48; j++) k[j / 8] |= bitR(d, KEY_COMPRESSION[j] - 27, 7 - j % 8);
        }
        return ks;
    }

    private static int[][][] tripleSchedule(boolean mode) {
        // Encryption runs part 0 forward, part 8 backward and part 16 forward; decryption applies
        // the inverse steps in reverse order so each undoes the other.
        return mode == ENCRYPT
                ? new int[][][] {schedule(0, ENCRYPT), schedule(8, DECRYPT), schedule(16, ENCRYPT)}
                : new int[][][] {schedule(16, DECRYPT), schedule(8, ENCRYPT), schedule(0, DECRYPT)};
    }
}
