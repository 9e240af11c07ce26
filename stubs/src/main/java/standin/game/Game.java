// Stand-in for Minecraft 1.20.1 itself (its main loop, window, input and screenshots), not part of the mod:
// a GLFW window with a GL 3.2 core context, 20 ticks a second, the current screen or the HUD drawn each
// frame into the main framebuffer, keys and mouse passed to screens and key bindings as Minecraft does.
package standin.game;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import com.mojang.blaze3d.systems.RenderSystem;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_1041;
import net.minecraft.class_276;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_6367;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import standin.commands.ClientCommands;
import standin.world.WorldFile;

public final class Game {
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 1_000_000_000L / 60;
    private static final class_304 CHAT = new class_304("key.chat",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_T, "key.categories.multiplayer");
    private static final class_304 COMMAND = new class_304("key.command",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_SLASH, "key.categories.multiplayer");
    private static final class_332 DRAW_CONTEXT = new class_332();

    private static long window;
    private static class_310 client;
    private static int guiScale;
    private static double cursorX;
    private static double cursorY;
    private static long lastTickNanos;

    private Game() {}

    /** The game's main: args --runDir DIR, --world FILE, --width N, --height N, --guiScale N (0 = auto), --server HOST:PORT. */
    public static void run(String[] args, Runnable initMods) {
        String runDir = "run";
        String world = null;
        int width = 854;
        int height = 480;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--runDir" -> runDir = args[i + 1];
                case "--world" -> world = args[i + 1];
                case "--width" -> width = Integer.parseInt(args[i + 1]);
                case "--height" -> height = Integer.parseInt(args[i + 1]);
                case "--guiScale" -> guiScale = Integer.parseInt(args[i + 1]);
                case "--server" -> standin.net.ServerConnection.connect(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        try {
            Path dir = Path.of(runDir).toAbsolutePath();
            Files.createDirectories(dir);
            System.setProperty("standin.runDir", dir.toString());
            open(width, height);
            if (world != null) {
                WorldFile file = WorldFile.load(Path.of(world));
                client.field_1687 = file.world;
                client.field_1724 = file.player;
            }
            initMods.run();
            ClientCommands.init();
            Options.load(dir.resolve("options.txt"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long nextFrame = System.nanoTime();
        while (!GLFW.glfwWindowShouldClose(window)) {
            GLFW.glfwPollEvents();
            long now = System.nanoTime();
            // Minecraft runs at most 10 ticks in one frame when it has fallen behind. Here, with
            // more than 10 ticks owed, the backlog is dropped and only one tick runs.
            if (now - lastTickNanos > TICK_NANOS * 10) lastTickNanos = now - TICK_NANOS;
            while (now - lastTickNanos >= TICK_NANOS) {
                tick();
                lastTickNanos += TICK_NANOS;
            }
            frame();
            nextFrame += FRAME_NANOS;
            long wait = nextFrame - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                nextFrame = System.nanoTime();
            }
        }
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
        // Closing the game ends the process, even with the mods' own threads still running.
        System.exit(0);
    }

    /** Makes the window, its GL context, the client and the main framebuffer, and hooks up input. */
    public static class_310 open(int width, int height) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (is DISPLAY set?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(width, height, "Minecraft 1.20.1 (stand-in)", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("GLFW could not open a window with a GL 3.2 core context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        GLFW.glfwSwapInterval(1);
        // Minecraft's default state (RenderSystem.setupDefaultState): equal depths pass, so GUI layers drawn
        // at one depth all show.
        GL11.glClearDepth(1.0);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        int[] fbw = new int[1];
        int[] fbh = new int[1];
        GLFW.glfwGetFramebufferSize(window, fbw, fbh);
        client = new class_310(new class_1041(window, fbw[0], fbh[0], guiScale));
        class_6367 framebuffer = new class_6367(fbw[0], fbh[0], true, class_310.field_1703);
        framebuffer.method_1236(0.1f, 0.12f, 0.16f, 1f);
        client.setFramebuffer(framebuffer);
        lastTickNanos = System.nanoTime();

        GLFW.glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> key(key, action, mods));
        GLFW.glfwSetCharModsCallback(window, (w, codepoint, mods) -> typed(codepoint));
        GLFW.glfwSetCursorPosCallback(window, (w, x, y) -> {
            cursorX = x;
            cursorY = y;
        });
        GLFW.glfwSetMouseButtonCallback(window, (w, button, action, mods) -> {
            if (action == GLFW.GLFW_PRESS) click(guiX(), guiY(), button);
            else if (action == GLFW.GLFW_RELEASE) release(guiX(), guiY(), button);
        });
        GLFW.glfwSetScrollCallback(window, (w, dx, dy) -> scroll(guiX(), guiY(), dy));
        GLFW.glfwSetFramebufferSizeCallback(window, (w, fw, fh) -> resize(fw, fh));
        return client;
    }

    /** One client tick: the chat keys, then Fabric's END_CLIENT_TICK. */
    public static void tick() {
        while (CHAT.method_1436()) {
            if (client.field_1755 == null) client.method_1507(new class_408(""));
        }
        while (COMMAND.method_1436()) {
            if (client.field_1755 == null) client.method_1507(new class_408("/"));
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /** One frame: queued tasks, then the screen (or the HUD) in GUI space, then the blit to the window. */
    public static void frame() {
        client.runTasks();
        class_1041 win = client.method_22683();
        class_276 main = client.method_1522();
        GL11.glColorMask(true, true, true, true);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        main.method_1230(class_310.field_1703);
        main.method_1235(true);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        double scale = win.method_4495();
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, (float) (win.method_4489() / scale),
                (float) (win.method_4506() / scale), 0f, 1000f, 21000f));
        class_4587 modelView = RenderSystem.getModelViewStack();
        modelView.method_22903();
        modelView.method_34426();
        modelView.method_46416(0f, 0f, -11000f);
        RenderSystem.applyModelViewMatrix();

        float tickDelta = Math.min(1f, (System.nanoTime() - lastTickNanos) / (float) TICK_NANOS);
        class_437 screen = client.field_1755;
        if (screen != null) {
            int mouseX = (int) guiX();
            int mouseY = (int) guiY();
            screen.method_25394(DRAW_CONTEXT, mouseX, mouseY, tickDelta);
            // Fabric fires ScreenEvents.beforeRender ahead of the screen's render as well as
            // afterRender; here only afterRender runs.
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, DRAW_CONTEXT, mouseX, mouseY, tickDelta);
        } else {
            HudRenderCallback.EVENT.invoker().onHudRender(DRAW_CONTEXT, tickDelta);
        }

        modelView.method_22909();
        RenderSystem.applyModelViewMatrix();
        main.method_1240();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, main.field_1482, main.field_1481, 0, 0, win.method_4489(), win.method_4506(),
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GLFW.glfwSwapBuffers(window);
    }

    /** A key event (GLFW key and action): F2 saves a screenshot; then to the screen, or to the key bindings. */
    public static void key(int key, int action, int mods) {
        if (key == GLFW.GLFW_KEY_F2 && action == GLFW.GLFW_PRESS) {
            screenshot();
            return;
        }
        // Minecraft also passes releases on, to the open screen's keyReleased and to the key
        // bindings so they stop counting as held; here a release ends at this line.
        if (action == GLFW.GLFW_RELEASE) return;
        class_437 screen = client.field_1755;
        if (screen != null) screen.method_25404(key, GLFW.glfwGetKeyScancode(key), mods);
        else if (action == GLFW.GLFW_PRESS) class_304.onKeyPressed(class_3675.class_307.field_1668, key);
    }

    /** A typed character, to the open screen. */
    public static void typed(int codepoint) {
        class_437 screen = client.field_1755;
        if (screen == null) return;
        // Minecraft hands the screen the key modifiers along with each typed character; here the
        // modifiers are dropped and 0 is passed.
        for (char c : Character.toChars(codepoint)) screen.method_25400(c, 0);
    }

    /** A button press at GUI coordinates: to the screen unless a listener refuses it, else to the key bindings. */
    public static void click(double x, double y, int button) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            class_304.onKeyPressed(class_3675.class_307.field_1672, button);
        } else if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, x, y, button)) {
            screen.method_25402(x, y, button);
        }
    }

    /** A button release at GUI coordinates. */
    public static void release(double x, double y, int button) {
        class_437 screen = client.field_1755;
        if (screen == null) return;
        screen.method_25406(x, y, button);
        // Fabric asks allowMouseRelease and fires beforeMouseRelease ahead of the screen's
        // mouseReleased; here only afterMouseRelease runs.
        ScreenMouseEvents.afterMouseRelease(screen).invoker().afterMouseRelease(screen, x, y, button);
    }

    /** A wheel turn at GUI coordinates. */
    public static void scroll(double x, double y, double amount) {
        class_437 screen = client.field_1755;
        if (screen != null) screen.method_25401(x, y, amount);
    }

    /** Saves the main framebuffer as <runDir>/screenshots/<date>.png and says so in chat. */
    public static File screenshot() {
        class_276 main = client.method_1522();
        int w = main.field_1482;
        int h = main.field_1481;
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = ((h - 1 - y) * w + x) * 4;
                image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | pixels.get(i + 2) & 0xFF);
            }
        }
        File dir = new File(client.field_1697, "screenshots");
        String base = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        File file = new File(dir, base + ".png");
        for (int n = 1; file.exists(); n++) file = new File(dir, base + "_" + n + ".png");
        try {
            Files.createDirectories(dir.toPath());
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            System.out.println("[CHAT] Couldn't save screenshot: " + e.getMessage());
            return null;
        }
        System.out.println("[CHAT] Saved screenshot as " + file.getName());
        return file;
    }

    private static void resize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        class_1041 win = client.method_22683();
        win.onResize(width, height, guiScale);
        client.method_1522().method_1234(width, height, class_310.field_1703);
        class_437 screen = client.field_1755;
        if (screen != null) screen.method_25423(client, win.method_4486(), win.method_4502());
    }

    private static double guiX() {
        int[] w = new int[1];
        GLFW.glfwGetWindowSize(window, w, new int[1]);
        return cursorX * client.method_22683().method_4486() / Math.max(1, w[0]);
    }

    private static double guiY() {
        int[] h = new int[1];
        GLFW.glfwGetWindowSize(window, new int[1], h);
        return cursorY * client.method_22683().method_4502() / Math.max(1, h[0]);
    }
}
