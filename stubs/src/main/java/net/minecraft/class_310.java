// Stand-in for Minecraft 1.20.1's MinecraftClient (intermediary class_310), not part of the mod: the
// client the stand-in game (standin.game.Game) runs, or, when no game runs (unit tests), a client
// without window or GL made on first use.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    /** IS_SYSTEM_MAC */
    public static final boolean field_1703 = false;

    private static class_310 instance;

    /** currentScreen */
    public class_437 field_1755;
    /** player (null until the game loads a world) */
    public class_746 field_1724;
    /** world (null until the game loads a world) */
    public class_638 field_1687;
    /** runDirectory */
    public final File field_1697 = new File(System.getProperty("standin.runDir", "."));
    /** keyboard */
    public final class_309 field_1774 = new class_309(this);

    private final class_1041 window;
    private final Thread renderThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_6367 framebuffer;

    /** Made by the game on its render thread, with its window; becomes the instance. */
    public class_310(class_1041 window) {
        this.window = window;
        synchronized (class_310.class) {
            instance = this;
        }
    }

    /** getInstance */
    public static synchronized class_310 method_1551() {
        if (instance == null) new class_310(new class_1041(0, 854, 480, 2));
        return instance;
    }

    /** Runs the task on the render thread: at once if called there, else at the start of the next frame. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == renderThread) task.run();
        else tasks.add(task);
    }

    /** Runs the queued tasks; the game calls it each frame. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** setScreen: the old screen is dropped; the new one is initialised at the window's scaled size. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** getFramebuffer: the main framebuffer (null when there is no GL context). */
    public class_276 method_1522() {
        return framebuffer;
    }

    public void setFramebuffer(class_6367 framebuffer) {
        this.framebuffer = framebuffer;
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }
}
