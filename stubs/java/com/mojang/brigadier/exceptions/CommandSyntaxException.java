// Stand-in for Brigadier's CommandSyntaxException: a command line that cannot be run, with where it failed.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    /** For example {@code Unknown or incomplete command at position 8: calrilia<--[HERE]}. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message + " at position " + cursor + ": " + (cursor > 10 ? "..." : "")
                + input.substring(Math.max(0, cursor - 10), cursor) + "<--[HERE]");
    }
}
