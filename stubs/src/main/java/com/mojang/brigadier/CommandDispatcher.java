// Stand-in for Mojang's Brigadier CommandDispatcher (not part of the mod): holds the command tree,
// runs a line (without its "/") against it and lists completions. Words are separated by one space;
// at each node a literal child named by the next word is taken, otherwise each argument child is tried.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    /** How far a line was read: the last node matched (null for none), the values, and the faults met after it. */
    private record Parse<S>(StringReader reader, Map<String, Object> arguments, CommandNode<S> last,
                            Map<CommandNode<S>, CommandSyntaxException> errors) {}

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Runs the line; faults come as CommandSyntaxException with Minecraft's messages. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), new LinkedHashMap<>(), null);
        if (parse.reader.canRead()) {
            if (parse.errors.size() == 1) throw parse.errors.values().iterator().next();
            throw CommandSyntaxException.at(parse.reader, parse.last == null
                    ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command");
        }
        if (parse.last == null || parse.last.getCommand() == null) {
            throw CommandSyntaxException.at(parse.reader, "Unknown or incomplete command, see below for error");
        }
        return parse.last.getCommand().run(new CommandContext<>(source, input, parse.arguments));
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, Map<String, Object> arguments, CommandNode<S> last) {
        List<Parse<S>> found = new ArrayList<>();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        for (CommandNode<S> child : relevantChildren(node, original)) {
            StringReader reader = new StringReader(original);
            Map<String, Object> values = new LinkedHashMap<>(arguments);
            try {
                try {
                    child.parse(reader, values);
                } catch (RuntimeException e) {
                    throw CommandSyntaxException.at(reader, "Could not parse command: " + e.getMessage());
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            if (reader.canRead(2)) {
                reader.skip();
                found.add(parseNodes(child, reader, values, child));
            } else {
                found.add(new Parse<>(reader, values, child, Map.of()));
            }
        }
        if (found.isEmpty()) return new Parse<>(original, arguments, last, errors);
        // 读完整行的优先，其次错误少的
        found.sort(Comparator.<Parse<S>>comparingInt(p -> p.reader.canRead() ? 1 : 0).thenComparingInt(p -> p.errors.size()));
        return found.get(0);
    }

    /** The literal child named by the next word if there is one, else the argument children. */
    private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal != null && literal.isLiteral()) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) if (!child.isLiteral()) arguments.add(child);
        return arguments;
    }

    /** Completions of the line's last word, from the node the words before it lead to. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        CommandNode<S> parent = root;
        Map<String, Object> arguments = new LinkedHashMap<>();
        if (start > 0) {
            Parse<S> parse = parseNodes(root, new StringReader(input.substring(0, start - 1)), arguments, null);
            if (parse.reader.canRead() || parse.last == null) return new SuggestionsBuilder(input, start).buildFuture();
            parent = parse.last;
            arguments = parse.arguments;
        }
        CommandContext<S> context = new CommandContext<>(source, input, arguments);
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        for (CommandNode<S> child : parent.getChildren()) {
            try {
                child.listSuggestions(context, builder);
            } catch (CommandSyntaxException ignored) {
                // 该分支不给补全
            }
        }
        return builder.buildFuture();
    }
}
