/*
 * Describes one song with immutable metadata and a mutable streamUrl. Its numeric id and cache key
 * are derived from platformId.
 */
package yun.shan.musicplayer.music.data;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 一首歌的信息。platformId 是平台内的歌曲标识（可能是 "a|b" 组合），
 * 纯数字时同时作为 id；streamUrl 在解析出播放地址后写入（本地文件为 "file:" + 路径）。
 */
@Environment(EnvType.CLIENT)
public class SongInfo {
    public final long id;
    public final String platformId;
    public final String platformExtra;
    public final String source;
    public final String name;
    public final String artist;
    public final String album;
    public final String coverUrl;
    public final long durationMs;
    public String streamUrl;

    public SongInfo(String platformId, String platformExtra, String source, String name,
                    String artist, String album, String coverUrl, long durationMs) {
        this.platformId = platformId;
        this.platformExtra = platformExtra;
        this.source = source;
        this.name = name;
        this.artist = artist;
        this.album = album;
        this.coverUrl = coverUrl;
        this.durationMs = durationMs;
        // The rule is the same as Playlist: only 1 to 18 digits parse, and anything else gives 0.
        this.id = platformId != null && platformId.matches("\\d{1,18}") ? Long.parseLong(platformId) : 0;
    }

    /** 每首歌稳定的缓存键：平台 + 平台内标识；没有标识时用播放地址或歌名。 */
    public String cacheKey() {
        // The precedence is platformId, then streamUrl, then name and artist. With no platformId,
        // the key changes once streamUrl is set: "allmusic:Name|Artist" becomes "allmusic:" plus
        // the URL.
        if (platformId != null && !platformId.isEmpty()) return source + ":" + platformId;
        if (streamUrl != null && !streamUrl.isEmpty()) return source + ":" + streamUrl;
        return source + ":" + name + "|" + artist;
    }
}
