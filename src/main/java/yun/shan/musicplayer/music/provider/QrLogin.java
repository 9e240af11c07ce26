/*
 * Defines the QR login handshake: display qrContent as a code, then call poll until it reports one
 * of the status constants.
 */
package yun.shan.musicplayer.music.provider;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Client-side QR login driver. */
@Environment(EnvType.CLIENT)
public interface QrLogin {
    int WAITING = 0, SCANNED = 1, SUCCESS = 2, EXPIRED = 3, FAILED = 4;
    /** Content to render as a QR code. */
    String qrContent();
    /** Returns the current login status. */
    int poll();
    void finish();
}
