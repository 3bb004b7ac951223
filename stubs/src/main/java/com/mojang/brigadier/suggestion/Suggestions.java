/** Small working replacement for Brigadier's Suggestions: only what this mod uses, written from its callers; not the real library. */
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The completions offered for a spot in a command line. */
public record Suggestions(List<Suggestion> list) {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }
}
