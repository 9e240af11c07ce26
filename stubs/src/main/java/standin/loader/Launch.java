// Stand-in for Fabric Loader's client launcher (Knot), not part of the mod: makes the game class loader,
// starts Mixin with the mixin configs of every fabric.mod.json on the class path, then runs the stand-in
// game through that loader, which calls each mod's client entrypoints when the game is ready for them.
package standin.loader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public final class Launch {
    static ModClassLoader loader;
    private static final List<JsonObject> MODS = new ArrayList<>();

    private Launch() {}

    public static void main(String[] args) throws Exception {
        ClassLoader loader = classLoader();
        Thread.currentThread().setContextClassLoader(loader);
        Runnable initMods = () -> {
            for (JsonObject mod : MODS) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) continue;
                for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                    try {
                        Object init = Class.forName(name.getAsString(), true, loader).getDeclaredConstructor().newInstance();
                        init.getClass().getMethod("onInitializeClient").invoke(init);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("entrypoint " + name.getAsString() + " of " + mod.get("id").getAsString(), e);
                    }
                }
            }
        };
        Method run = Class.forName("standin.game.Game", true, loader).getMethod("run", String[].class, Runnable.class);
        run.invoke(null, args, initMods);
    }

    /** The game class loader, with Mixin started and the mods' mixin configs added on the first call. */
    public static synchronized ClassLoader classLoader() throws IOException, ReflectiveOperationException {
        if (loader != null) return loader;
        loader = new ModClassLoader(Launch.class.getClassLoader());
        MixinBootstrap.init();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                MODS.add(mod);
                if (mod.has("mixins")) {
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        Mixins.addConfiguration(config.getAsString());
                        for (Config c : Mixins.getConfigs()) {
                            // names the mod in Mixin's messages, as Fabric does
                            if (c.getName().equals(config.getAsString())) c.getConfig().decorate(FabricUtil.KEY_MOD_ID, mod.get("id").getAsString());
                        }
                    }
                }
            }
        }
        // MixinEnvironment.gotoPhase is not public: a loader calls it reflectively
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        return loader;
    }
}
