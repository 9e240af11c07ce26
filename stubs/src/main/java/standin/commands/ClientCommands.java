// Stand-in for the client command handling of Minecraft's chat and Fabric API's client commands
// (not part of the mod): one dispatcher for "/" lines typed in chat. Replies and faults are printed as
// chat lines ("[CHAT] ...") and kept, those of the last line run, for whoever wants to read them.
package standin.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_7157;

public final class ClientCommands {
    private ClientCommands() {}

    private static CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private static final List<String> LAST_OUTPUT = new CopyOnWriteArrayList<>();

    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(class_2561 message) {
            chat(message.getString());
        }

        @Override
        public void sendError(class_2561 message) {
            chat(message.getString());
        }
    };

    /** Makes the dispatcher and lets every mod register its commands. */
    public static void init() {
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {});
    }

    /** Runs a line typed after "/". A fault shows as Minecraft shows it: the message, then the line up to the fault. */
    public static void execute(String line) {
        LAST_OUTPUT.clear();
        try {
            dispatcher.execute(line, SOURCE);
        } catch (CommandSyntaxException e) {
            chat(e.getRawMessage().getString());
            if (e.getInput() != null && e.getCursor() >= 0) {
                int i = Math.min(e.getInput().length(), e.getCursor());
                chat((i > CommandSyntaxException.CONTEXT_AMOUNT ? "..." : "")
                        + e.getInput().substring(Math.max(0, i - CommandSyntaxException.CONTEXT_AMOUNT))
                        + "<--[HERE]");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            chat("An unexpected error occurred trying to execute that command");
        }
    }

    /** Completions of the line's last word. */
    public static List<String> suggest(String partialLine) {
        List<String> texts = new ArrayList<>();
        for (Suggestion s : dispatcher.getCompletionSuggestions(partialLine, SOURCE).join().getList()) texts.add(s.getText());
        return texts;
    }

    /** The chat lines printed for the last line run (replies sent later are added as they come). */
    public static List<String> lastOutput() {
        return List.copyOf(LAST_OUTPUT);
    }

    private static void chat(String text) {
        LAST_OUTPUT.add(text);
        System.out.println("[CHAT] " + text);
    }
}
