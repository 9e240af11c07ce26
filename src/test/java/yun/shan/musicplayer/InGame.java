package yun.shan.musicplayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

import standin.commands.ClientCommands;
import standin.game.Game;
import standin.loader.Launch;
import standin.world.WorldFile;

/**
 * The game as the start command joins it, for tests: the stand-in game run through the loader's class loader (the
 * mod's mixins applied), one window and one start of the mod per test JVM
 * (the replacement server is started for the whole test JVM by StandinSession).
 */
public final class InGame {
    private static boolean modStarted;

    private InGame() {}

    /** Runs the public static no-argument method {@code name} of {@code scene} inside the game's class loader. */
    public static void run(Class<?> scene, String name) throws Throwable {
        try {
            Class.forName(scene.getName(), true, Launch.classLoader()).getMethod(name).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** (In the game's loader) the window unless one is open, then the mod's client entrypoint and the client commands, once. */
    public static synchronized class_310 start() {
        class_310 mc = class_310.method_1551();
        if (mc.method_22683().method_4490() == 0L) mc = Game.open(960, 540);
        if (!modStarted) {
            modStarted = true;
            new Musicplayer().onInitializeClient();
            ClientCommands.init();
        }
        return mc;
    }

    /** Enters the world of a file in stubs/worlds. */
    public static void world(String name) throws Exception {
        WorldFile file = WorldFile.load(Path.of(System.getProperty("user.dir"), "../../stubs/worlds", name));
        class_310 mc = class_310.method_1551();
        mc.field_1687 = file.world;
        mc.field_1724 = file.player;
    }

    /** Runs a chat command line (without '/') and returns its chat lines joined. */
    public static String command(String line) {
        ClientCommands.execute(line);
        return String.join("\n", ClientCommands.lastOutput());
    }

    /** n game ticks and frames. */
    public static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Game.tick();
            Game.frame();
            Thread.sleep(16);
        }
    }

    /** What the game prints (chat and action bar) while the body runs. */
    public static String printed(ThrowingRunnable body) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            body.run();
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The mod's saved settings file as text. */
    public static String savedSettings() throws Exception {
        Path f = class_310.method_1551().field_1697.toPath().resolve("musicplayer/settings.properties");
        return Files.exists(f) ? Files.readString(f) : "";
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
