/** Small working replacement for Brigadier's ParseResults: only what this mod uses, written from its callers; not the real library. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A parsed command line: the context ready to run, or the error that stopped the parse. */
public class ParseResults<S> {
    private final String input;
    private final CommandContext<S> context;
    private final CommandSyntaxException exception;

    public ParseResults(String input, CommandContext<S> context, CommandSyntaxException exception) {
        this.input = input;
        this.context = context;
        this.exception = exception;
    }

    public String getInput() { return input; }
    /** The context to run; null when the line did not parse. */
    public CommandContext<S> getContext() { return context; }
    /** Why the line did not parse; null when it did. */
    public CommandSyntaxException getException() { return exception; }
}
