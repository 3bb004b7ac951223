/** Small working replacement for Brigadier's RootCommandNode: only what this mod uses, written from its callers; not the real library. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

/** The top of the command tree; it reads nothing. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() { return ""; }

    @Override
    public Object parse(StringReader reader, S source) {
        return "";
    }
}
