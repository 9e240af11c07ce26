/*
 * Checks QrcDecryptor with a fixed ciphertext and a round trip: the encrypted hex fills whole
 * 8-byte blocks, lowercase hex decrypts the same, and hex cut short by one byte is rejected.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class QrcDecryptorTest {

    @Test
    void decryptsQqsTripleDesVariantAndZlib() {
        // 由独立的公开 QRC 实现加密得到的密文
        assertEquals("[0,100]a(0,100)", QrcDecryptor.decryptHex("BB1DB48DC814CA52BC1B382F5C16535FC58D4327CA2607F2"));

        String qrc = "<QrcInfos><Lyric_1 LyricContent=\"[1000,500]歌(1000,200)词(1200,300)\"/></QrcInfos>";
        String hex = QrcDecryptor.encryptHex(qrc);
        // Each 8-byte block is 16 hex characters, so the length must be a multiple of 16.
        assertEquals(0, hex.length() % 16);
        assertEquals(qrc, QrcDecryptor.decryptHex(hex.toLowerCase()));

        assertThrows(IllegalArgumentException.class, () -> QrcDecryptor.decryptHex(hex.substring(2)));
    }
}
