// Stand-in for the music platforms' servers: the small catalog (standin/server/catalog.json) every platform answers from.
package standin.server;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The shared catalog: songs and playlists read once from the resource {@code /standin/server/catalog.json}. */
public final class Catalog {
    private static final Map<Integer, Song> SONGS = new LinkedHashMap<>();
    private static final Map<Integer, CatalogPlaylist> PLAYLISTS = new LinkedHashMap<>();

    static {
        try (Reader r = new InputStreamReader(Catalog.class.getResourceAsStream("/standin/server/catalog.json"),
                StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("songs")) {
                JsonObject o = e.getAsJsonObject();
                JsonArray chords = o.getAsJsonArray("chords");
                double[] roots = new double[chords.size()];
                for (int i = 0; i < roots.length; i++) roots[i] = chords.get(i).getAsDouble();
                Song s = new Song(o.get("id").getAsInt(), o.get("title").getAsString(), o.get("artist").getAsString(),
                        o.get("album").getAsString(), lines(o, "tags"), o.get("durationMs").getAsLong(),
                        String.join("\n", lines(o, "lrc")),
                        o.has("tlrc") ? String.join("\n", lines(o, "tlrc")) : null, roots,
                        Integer.parseInt(o.get("color").getAsString().substring(1), 16));
                SONGS.put(s.id, s);
            }
            for (JsonElement e : root.getAsJsonArray("playlists")) {
                JsonObject o = e.getAsJsonObject();
                List<Song> songs = new ArrayList<>();
                for (JsonElement id : o.getAsJsonArray("songs")) songs.add(SONGS.get(id.getAsInt()));
                CatalogPlaylist p = new CatalogPlaylist(o.get("id").getAsInt(), o.get("name").getAsString(), songs,
                        Integer.parseInt(o.get("color").getAsString().substring(1), 16));
                PLAYLISTS.put(p.id, p);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static List<String> lines(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement l : o.getAsJsonArray(key)) out.add(l.getAsString());
        return out;
    }

    private Catalog() {}

    public static List<Song> songs() { return List.copyOf(SONGS.values()); }

    /** The song with this id; null if none. */
    public static Song song(int id) { return SONGS.get(id); }

    /** Songs whose title, artist, album or one of whose tags contains the keyword (case-insensitive); blank or null → empty. */
    public static List<Song> search(String keyword) {
        List<Song> out = new ArrayList<>();
        if (keyword == null || keyword.isBlank()) return out;
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        for (Song s : SONGS.values()) {
            if (s.title.toLowerCase(Locale.ROOT).contains(k) || s.artist.toLowerCase(Locale.ROOT).contains(k)
                    || s.album.toLowerCase(Locale.ROOT).contains(k)
                    || s.tags.stream().anyMatch(t -> t.toLowerCase(Locale.ROOT).contains(k))) out.add(s);
        }
        return out;
    }

    public static List<CatalogPlaylist> playlists() { return List.copyOf(PLAYLISTS.values()); }

    /** The playlist with this id; null if none. */
    public static CatalogPlaylist playlist(int id) { return PLAYLISTS.get(id); }

    /** One page of a list: at most {@code count} items from index {@code from} (empty past the end). */
    public static <T> List<T> page(List<T> all, long from, long count) {
        int start = (int) Math.min(all.size(), Math.max(0, from));
        return all.subList(start, (int) Math.min(all.size(), start + Math.max(0, count)));
    }
}
