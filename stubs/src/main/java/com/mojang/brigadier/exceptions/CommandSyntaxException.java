/** Small working replacement for Brigadier's CommandSyntaxException: only what this mod uses, written from its callers; not the real library. */
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

/** A command line that can't be parsed or run, with the spot in the input where it went wrong. */
public class CommandSyntaxException extends Exception {
    /** The type of errors this replacement raises itself (parsing, unknown commands). */
    public static final CommandExceptionType GENERIC = new CommandExceptionType() { };

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** An error of this replacement's own, at the reader's cursor. */
    public static CommandSyntaxException error(String text, StringReader reader) {
        return new CommandSyntaxException(GENERIC, new LiteralMessage(text), reader.getString(), reader.getCursor());
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }

    /** Up to ten characters before the error spot, then a marker. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }

    public Message getRawMessage() { return message; }
    public CommandExceptionType getType() { return type; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
