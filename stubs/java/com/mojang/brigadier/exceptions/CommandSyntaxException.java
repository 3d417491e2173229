// Stand-in for Brigadier's CommandSyntaxException: a command line that cannot be run, with where it failed.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    /** How much of the input before the cursor the message quotes. */
    private static final int CONTEXT_AMOUNT = 10;

    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /** For example {@code Unknown or incomplete command at position 8: calrilia<--[HERE]}. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return super.getMessage();
        }
        int at = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, at - CONTEXT_AMOUNT), at);
        return super.getMessage() + " at position " + at + ": " + (at > CONTEXT_AMOUNT ? "..." : "")
                + before + "<--[HERE]";
    }
}
