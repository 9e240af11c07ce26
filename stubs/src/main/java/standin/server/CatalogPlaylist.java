// Stand-in for the music platforms' servers: one playlist of the small shared catalog.
package standin.server;

import java.util.List;

/** A catalog playlist: its songs and a cover in its own colour. */
public final class CatalogPlaylist {
    public final int id;
    public final String name;
    public final List<Song> songs;
    private final int color;
    private byte[] cover;

    CatalogPlaylist(int id, String name, List<Song> songs, int color) {
        this.id = id;
        this.name = name;
        this.songs = List.copyOf(songs);
        this.color = color;
    }

    public synchronized byte[] cover() {
        if (cover == null) cover = Song.png(color, name);
        return cover;
    }
}
