// Stand-in for Mojang's Brigadier CommandNode (not part of the mod): one node of the command tree,
// the root, a literal word or a typed argument, with its command (if the line may end here) and children.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final SuggestionProvider<S> suggestions;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    /** A literal node when type is null (the root has the empty name), else an argument node. */
    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions, Command<S> command) {
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return type == null;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds the node; a child of the same name takes over its command and children. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> child : node.getChildren()) existing.addChild(child);
    }

    /** Reads this node's word from the reader; an argument's value goes into the map. */
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type != null) {
            arguments.put(name, type.parse(reader));
            return;
        }
        int end = reader.getCursor() + name.length();
        if (reader.canRead(name.length()) && reader.getString().startsWith(name, reader.getCursor())
                && (end == reader.getString().length() || reader.getString().charAt(end) == ' ')) {
            reader.setCursor(end);
        } else {
            throw CommandSyntaxException.at(reader, "Expected literal " + name);
        }
    }

    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
        if (type == null) {
            if (name.toLowerCase().startsWith(builder.getRemaining().toLowerCase())) builder.suggest(name);
        } else if (suggestions != null) {
            suggestions.getSuggestions(context, builder);
        }
    }
}
