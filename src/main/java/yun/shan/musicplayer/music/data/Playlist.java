/*
 * Holds an immutable playlist description whose numeric id is derived from apiId.
 */
package yun.shan.musicplayer.music.data;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** 歌单。apiId 是平台的歌单标识；纯数字时同时作为 id（网易云用）。 */
@Environment(EnvType.CLIENT)
public class Playlist {
    public final long id;
    public final String source;
    public final String name;
    public final int trackCount;
    public final String coverUrl;
    private final String apiId;

    public Playlist(String apiId, String source, String name, int trackCount, String coverUrl) {
        this.apiId = apiId;
        this.source = source;
        this.name = name;
        this.trackCount = trackCount;
        this.coverUrl = coverUrl;
        // Up to 18 digits always fits in a long, so "12345" becomes 12345. A 19-digit or
        // non-numeric apiId gives 0.
        this.id = apiId != null && apiId.matches("\\d{1,18}") ? Long.parseLong(apiId) : 0;
    }

    public String apiId() {
        return apiId;
    }
}
