// Stand-in for a multiplayer Minecraft server running the AllMusic plugin, not part of the mod: games join it
// over standin.net.ServerConnection, and it sends AllMusic's messages on allmusic:channel as it is told
// (console lines, or lines appended to a command file), for songs of the replacement server's catalog.
package standin.allmusic;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.Catalog;
import standin.server.Song;
import yun.shan.musicplayer.music.allmusic.AllMusicSync;
import yun.shan.musicplayer.music.allmusic.AllMusicSync.CommandType;

/**
 * Commands: {@code play <catalogSongId>}, {@code stop}, {@code pos <ms>}, {@code info <text>} ("\n" between
 * name and artist), {@code clear}, {@code kick} (drops every game), {@code list}. While a song plays it sends
 * TIME once a second and STOP, CLEAR at its end; a game that joins mid-song is sent the song and its position.
 * Audio and cover URLs are the NetEase stand-in's, which the game fetches through the replacement server.
 */
public final class AllMusicServer {
    private final ServerSocket serverSocket;
    private final List<Socket> games = new CopyOnWriteArrayList<>();
    private Song playing;
    private long startedAt;

    public AllMusicServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        daemon("allmusic-accept", this::acceptLoop);
        daemon("allmusic-time", this::timeLoop);
        log("listening on localhost:" + port());
    }

    /** Args: [port (default 25566)] [--commands FILE]. Reads commands from the console and from FILE as it grows. */
    public static void main(String[] args) throws Exception {
        int port = 25566;
        File commands = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--commands")) commands = new File(args[++i]);
            else port = Integer.parseInt(args[i]);
        }
        AllMusicServer server = new AllMusicServer(port);
        if (commands != null) {
            File file = commands;
            daemon("allmusic-commands", () -> server.follow(file));
            log("reading commands from the console and from " + file.getAbsolutePath());
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) server.command(line);
        Thread.currentThread().join();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** How many games are connected. */
    public int games() {
        return games.size();
    }

    /** Runs one command line; unknown ones are logged and ignored. */
    public synchronized void command(String line) {
        String[] p = line.strip().split("\\s+", 2);
        try {
            switch (p[0]) {
                case "play" -> {
                    Song s = Catalog.song(Integer.parseInt(p[1].strip()));
                    if (s == null) {
                        log("no catalog song " + p[1]);
                        return;
                    }
                    playing = s;
                    startedAt = System.currentTimeMillis();
                    for (byte[] f : songFrames(s, 0)) sendAll(f);
                    log("playing " + s.id + " " + s.title + " - " + s.artist);
                }
                case "stop" -> {
                    playing = null;
                    sendAll(frame(CommandType.STOP));
                    sendAll(frame(CommandType.CLEAR));
                }
                case "pos" -> {
                    long ms = Long.parseLong(p[1].strip());
                    startedAt = System.currentTimeMillis() - ms;
                    sendAll(frame(CommandType.POS, (int) ms));
                }
                case "info" -> sendAll(frame(CommandType.INFO, p[1].replace("\\n", "\n")));
                case "clear" -> sendAll(frame(CommandType.CLEAR));
                case "kick" -> {
                    for (Socket g : games) g.close();
                    games.clear();
                }
                case "list" -> Catalog.songs().forEach(s -> log(s.id + "  " + s.title + " - " + s.artist));
                case "" -> { }
                default -> log("unknown command: " + line);
            }
        } catch (RuntimeException | IOException e) {
            log("bad command '" + line + "': " + e);
        }
    }

    /** What a song's start sends, in the order AllMusicSync expects: INFO, PLAY, LYRIC, IMG, then POS (mid-song) and TIME. */
    private static List<byte[]> songFrames(Song s, long posMs) {
        List<byte[]> out = new ArrayList<>(List.of(
                frame(CommandType.INFO, s.title + "\n" + s.artist),
                frame(CommandType.PLAY, "https://m701.music.126.net/song/" + s.id + ".mp3"),
                frame(CommandType.LYRIC, s.lrc(), s.translationLrc(), ""),
                frame(CommandType.IMG, "https://p1.music.126.net/song/" + s.id + ".png")));
        if (posMs > 0) out.add(frame(CommandType.POS, (int) posMs));
        out.add(frame(CommandType.TIME, s.durationMs, posMs));
        return out;
    }

    /** One payload: the type's ordinal as a byte, then each field (String: int length + UTF-8, Integer, Long). */
    public static byte[] frame(CommandType type, Object... fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(type.ordinal());
            for (Object f : fields) {
                if (f instanceof String s) {
                    byte[] b = s.getBytes(StandardCharsets.UTF_8);
                    out.writeInt(b.length);
                    out.write(b);
                } else if (f instanceof Integer i) {
                    out.writeInt(i);
                } else {
                    out.writeLong((Long) f);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private void sendAll(byte[] payload) {
        for (Socket g : games) send(g, payload);
    }

    /** One frame on the connection: channel id (writeUTF), int length, payload. A game that is gone is dropped. */
    private void send(Socket game, byte[] payload) {
        try {
            DataOutputStream out = new DataOutputStream(game.getOutputStream());
            out.writeUTF(AllMusicSync.CHANNEL.toString());
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            games.remove(game);
            log("game left: " + e.getMessage());
        }
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket g = serverSocket.accept();
                synchronized (this) {
                    games.add(g);
                    log("game joined from " + g.getRemoteSocketAddress());
                    if (playing != null) for (byte[] f : songFrames(playing, System.currentTimeMillis() - startedAt)) send(g, f);
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void timeLoop() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (playing == null) continue;
                long pos = System.currentTimeMillis() - startedAt;
                if (pos >= playing.durationMs) command("stop");
                else sendAll(frame(CommandType.TIME, playing.durationMs, pos));
            }
        }
    }

    /** Runs the lines appended to the file (made empty if missing) from now on. */
    private void follow(File file) {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.seek(f.length());
            StringBuilder line = new StringBuilder();
            while (true) {
                int c = f.read();
                if (c < 0) {
                    Thread.sleep(200);
                } else if (c == '\n') {
                    command(new String(line.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException | InterruptedException e) {
            log("command file: " + e);
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void log(String msg) {
        System.out.println("[allmusic-server] " + msg);
    }
}
