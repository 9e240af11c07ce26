/*
 * Common stream of decoded PCM bytes that the audio thread reads, with sample rate, channel count,
 * read, millisecond seek and close.
 */
package yun.shan.musicplayer.music;

import java.io.IOException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 统一的 PCM 流：解码层把各种编码归一到这同一接口，音频线程只认它。
 */
@Environment(EnvType.CLIENT)
interface PcmSource {
    int sampleRate();

    int channels();

    /** 读取至多 length 字节到 buffer[offset..]，返回实读字节数。 */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /** 把输出流重定位到 posMs（毫秒，曲内偏移），返回实际落点。 */
    long seek(long posMs) throws IOException;

    void close();
}
