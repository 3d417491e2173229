// Stand-in for Brigadier's CommandDispatcher: registers command trees and parses and runs typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses {@code input} (without a leading slash) node by node, literals before arguments, and
     * runs the command of the deepest node reached. Every node on the way must accept the source.
     *
     * @return the command's result
     * @throws CommandSyntaxException for an unknown command, incomplete input, an argument that does
     *         not parse, or a node the source may not use
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            input, reader.getCursor());
                }
                reader.skip();
                if (!reader.canRead()) {
                    break;
                }
            }
            node = next(node, reader, arguments, source);
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input,
                    reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The child of {@code node} that takes the text at the cursor; the cursor ends after that text. */
    private CommandNode<S> next(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source)
            throws CommandSyntaxException {
        String input = reader.getString();
        int start = reader.getCursor();
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode) {
                candidates.add(child);
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode)) {
                candidates.add(child);
            }
        }
        CommandSyntaxException argumentError = null;
        boolean denied = false;
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            Map<String, Object> parsed = new LinkedHashMap<>();
            try {
                if (!child.parse(reader, parsed)) {
                    continue;
                }
            } catch (CommandSyntaxException e) {
                argumentError = e;
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') {
                argumentError = new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                        input, reader.getCursor());
                continue;
            }
            if (!child.canUse(source)) {
                denied = true;
                continue;
            }
            arguments.putAll(parsed);
            return child;
        }
        reader.setCursor(start);
        if (denied) {
            throw new CommandSyntaxException("You do not have permission to use this command", input, start);
        }
        if (argumentError != null) {
            throw argumentError;
        }
        throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command",
                input, start);
    }
}
