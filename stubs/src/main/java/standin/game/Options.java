// Stand-in for Minecraft's GameOptions key lines (options.txt), not part of the mod:
// reads `key_<binding id>:<key name>` lines and rebinds the bindings named.
package standin.game;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class Options {
    private static final Map<String, Integer> NAMED = new HashMap<>();

    static {
        String[] names = {"space", "apostrophe", "comma", "minus", "period", "slash", "semicolon", "equal",
                "left.bracket", "backslash", "right.bracket", "grave.accent", "escape", "enter", "tab", "backspace",
                "insert", "delete", "right", "left", "down", "up", "page.up", "page.down", "home", "end",
                "caps.lock", "scroll.lock", "num.lock", "print.screen", "pause",
                "keypad.decimal", "keypad.divide", "keypad.multiply", "keypad.subtract", "keypad.add",
                "keypad.enter", "keypad.equal", "left.shift", "left.control", "left.alt", "left.win",
                "right.shift", "right.control", "right.alt", "right.win", "menu"};
        int[] codes = {32, 39, 44, 45, 46, 47, 59, 61, 91, 92, 93, 96, 256, 257, 258, 259,
                260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 280, 281, 282, 283, 284,
                330, 331, 332, 333, 334, 335, 336, 340, 341, 342, 343, 344, 345, 346, 347, 348};
        for (int i = 0; i < names.length; i++) NAMED.put(names[i], codes[i]);
        for (char c = 'a'; c <= 'z'; c++) NAMED.put(String.valueOf(c), 65 + c - 'a');
        for (int d = 0; d <= 9; d++) {
            NAMED.put(String.valueOf(d), 48 + d);
            NAMED.put("keypad." + d, 320 + d);
        }
        for (int f = 1; f <= 25; f++) NAMED.put("f" + f, 289 + f);
    }

    private Options() {}

    /** Applies the key lines of the file, if it exists; lines that name no binding or key are skipped. */
    public static void load(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return;
        Map<String, class_304> byId = new HashMap<>();
        for (class_304 binding : class_304.all()) byId.put(binding.getId(), binding);
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (!line.startsWith("key_") || colon < 0) continue;
            class_304 binding = byId.get(line.substring(4, colon).trim());
            class_3675.class_306 key = parseKey(line.substring(colon + 1).trim());
            if (binding != null && key != null) binding.setBoundKey(key);
        }
    }

    /** Minecraft's key names: key.keyboard.<name>, key.keyboard.unknown, key.mouse.left/right/middle/<n>. */
    static class_3675.class_306 parseKey(String name) {
        if (name.equals("key.keyboard.unknown")) return class_3675.field_16237;
        if (name.startsWith("key.keyboard.")) {
            Integer code = NAMED.get(name.substring("key.keyboard.".length()));
            return code == null ? null : new class_3675.class_306(class_3675.class_307.field_1668, code);
        }
        if (name.startsWith("key.mouse.")) {
            String button = name.substring("key.mouse.".length());
            int code = switch (button) {
                case "left" -> 0;
                case "right" -> 1;
                case "middle" -> 2;
                default -> button.matches("\\d+") ? Integer.parseInt(button) - 1 : -1;
            };
            return code < 0 ? null : new class_3675.class_306(class_3675.class_307.field_1672, code);
        }
        return null;
    }
}
