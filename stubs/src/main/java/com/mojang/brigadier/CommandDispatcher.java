// Stand-in for Brigadier's CommandDispatcher, written from Juke's calls; not the library's code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the registered command tree and runs typed command lines against it: words are separated
 * by single spaces, nodes the source may not use (their {@code requires} fails) are invisible, a
 * literal child that matches the next word is taken over the argument children, and argument
 * children are tried in registration order.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Parses {@code input} for {@code source} and runs the command it names. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        StringReader reader = new StringReader(input);
        CommandNode<S> target = parseChildren(root, reader, source, arguments);
        return target.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Matches the rest of the line against the children of {@code node}; returns the node to run. */
    private CommandNode<S> parseChildren(CommandNode<S> node, StringReader reader, S source,
                                         Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.getString().substring(start).split(" ", 2)[0];
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null && child.getName().equals(word) && child.canUse(source)) {
                reader.setCursor(start + word.length());
                return parseRest(child, reader, source, arguments);
            }
        }
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null || !child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> tried = new HashMap<>(arguments);
            try {
                Object value = child.getType().parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.of("Expected whitespace to end one argument, but found trailing data");
                }
                tried.put(child.getName(), value);
                CommandNode<S> target = parseRest(child, reader, source, tried);
                arguments.putAll(tried);
                return target;
            } catch (CommandSyntaxException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        throw CommandSyntaxException.of(word.isEmpty() ? "Unknown or incomplete command"
                : "Unknown or incomplete command: '" + word + "'");
    }

    /** After {@code node} matched: runs it at the end of the line, else goes on past one space. */
    private CommandNode<S> parseRest(CommandNode<S> node, StringReader reader, S source,
                                     Map<String, Object> arguments) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw CommandSyntaxException.of("Unknown or incomplete command");
            }
            return node;
        }
        reader.skip();
        return parseChildren(node, reader, source, arguments);
    }
}
