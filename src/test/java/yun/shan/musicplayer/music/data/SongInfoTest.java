package yun.shan.musicplayer.music.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/**
 * Checks that SongInfo.cacheKey separates songs by source and, for songs without an id, by stream
 * URL, while two songs with the same id and source share a key even when their names differ.
 */
class SongInfoTest {

    @Test
    void cacheKeyTellsApartSongsWithAndWithoutId() {
        SongInfo withId = new SongInfo("123", null, "netease", "A", "X", null, null, 0);
        SongInfo otherSource = new SongInfo("123", null, "kuwo", "A", "X", null, null, 0);
        // Both local songs have no id and identical fields, so only their streamUrl can make the
        // keys differ.
        SongInfo local1 = new SongInfo(null, null, "local", "A", "X", null, null, 0);
        SongInfo local2 = new SongInfo(null, null, "local", "A", "X", null, null, 0);
        local1.streamUrl = "file:/music/a.mp3";
        local2.streamUrl = "file:/music/b.mp3";
        assertNotEquals(withId.cacheKey(), otherSource.cacheKey());
        assertNotEquals(local1.cacheKey(), local2.cacheKey());
        assertNotEquals(withId.cacheKey(), local1.cacheKey());
        assertEquals(withId.cacheKey(), new SongInfo("123", null, "netease", "B", "Y", null, null, 0).cacheKey());
    }
}
