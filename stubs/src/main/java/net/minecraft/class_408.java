// Stand-in for Minecraft 1.20.1's ChatScreen (intermediary class_408), not part of the mod: keeps the
// typed line; Enter sends it (a "/" line to the client commands, any other line to chat on standard
// output). It draws nothing, as Minecraft's text renderer is not rebuilt.
package net.minecraft;

import standin.commands.ClientCommands;

public class class_408 extends class_437 {
    private final StringBuilder line;

    public class_408(String originalChatText) {
        super(class_2561.method_43470("Chat"));
        this.line = new StringBuilder(originalChatText);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        switch (keyCode) {
            case 257, 335 -> {
                String text = line.toString().trim().replaceAll("\\s+", " ");
                if (text.startsWith("/")) ClientCommands.execute(text.substring(1));
                else if (!text.isEmpty()) System.out.println("[CHAT] <Player> " + text);
                field_22787.method_1507(null);
                return true;
            }
            case 259 -> {
                if (line.length() > 0) line.setLength(line.offsetByCodePoints(line.length(), -1));
                return true;
            }
            default -> {
                return super.method_25404(keyCode, scanCode, modifiers);
            }
        }
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (chr < ' ' || chr == 127 || chr == '\u00a7') return false;
        line.append(chr);
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
