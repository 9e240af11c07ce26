package yun.shan.musicplayer;

import java.nio.file.Files;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import standin.server.Catalog;
import standin.server.ReplacementServer;
import standin.server.Song;

/**
 * Before any test runs: one run directory and the replacement server for the whole test JVM, so that
 * the JVM's default TLS context (made once, on first use) already trusts the stand-in CA.
 */
public class StandinSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            System.setProperty("standin.runDir", Files.createTempDirectory("melodify-test").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ReplacementServer.startForTests();
        Catalog.songs().forEach(Song::mp3);   // the songs' audio is made once here, not during a test's timeout
    }
}
