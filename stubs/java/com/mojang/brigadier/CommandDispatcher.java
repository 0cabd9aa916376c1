// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input word by word and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final CommandNode<S> root = new CommandNode<>("", null) {
        @Override
        public void parse(StringReader reader, Map<String, Object> arguments) {
        }
    };

    public CommandDispatcher() {
    }

    // Registering a literal that is already there merges its command and children into the existing node.
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        // Returns whatever addChild kept, which is the existing node on a merge; real Brigadier
        // returns the newly built node even then.
        return (LiteralCommandNode<S>) root.addChild(command.build());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parseChildren(root, new StringReader(input), arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    // The reader stands at the start of a word. A child literal equal to that word is taken before any
    // argument; otherwise the argument children are tried in order. Returns the command of the node
    // where the input ends, filling in the parsed arguments.
    private Command<S> parseChildren(CommandNode<S> node, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> named = node.getChild(space < 0 ? rest : rest.substring(0, space));
        List<CommandNode<S>> candidates = new ArrayList<>();
        if (named instanceof LiteralCommandNode) {
            candidates.add(named);
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof ArgumentCommandNode) {
                    candidates.add(child);
                }
            }
        }
        CommandSyntaxException failure = null;
        // The first candidate to parse wins; real Brigadier parses all candidates and keeps the
        // best, preferring fully read input without errors.
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                Command<S> command;
                if (!reader.canRead()) {
                    command = child.getCommand();
                    if (command == null) {
                        throw new CommandSyntaxException(UNKNOWN);
                    }
                } else {
                    reader.skip(); // the space after this node's text
                    if (!reader.canRead()) {
                        throw new CommandSyntaxException(UNKNOWN);
                    }
                    command = parseChildren(child, reader, childArguments);
                }
                arguments.putAll(childArguments);
                return command;
            } catch (CommandSyntaxException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        // The first failure is rethrown even when several candidates failed; real Brigadier does
        // so only for exactly one, and otherwise reports a generic error.
        throw failure != null ? failure : new CommandSyntaxException(UNKNOWN);
    }
}
