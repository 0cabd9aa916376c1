// Stand-in for Brigadier's CommandSyntaxException: a checked error carrying the message shown to the user.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
