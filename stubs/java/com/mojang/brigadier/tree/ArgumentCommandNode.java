// Stand-in for Brigadier's ArgumentCommandNode: a named node whose value is parsed by an ArgumentType.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command) {
        super(name, command);
        this.type = type;
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        T value = type.parse(reader);
        // In Brigadier, the dispatcher makes this separator check while walking the tree; in this
        // stub, the node makes it itself.
        if (reader.canRead() && reader.peek() != ' ') {
            throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
        }
        arguments.put(getName(), value);
    }
}
