/** Small working replacement for Brigadier's SuggestionsBuilder: only what this mod uses, written from its callers; not the real library. */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Collects completions for the input from {@code start} on. */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }
    public String getRemainingLowerCase() { return getRemaining().toLowerCase(Locale.ROOT); }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) result.add(new Suggestion(start, input.length(), text, null));
        return this;
    }

    public SuggestionsBuilder suggest(String text, Message tooltip) {
        if (!text.equals(getRemaining())) result.add(new Suggestion(start, input.length(), text, tooltip));
        return this;
    }

    public SuggestionsBuilder suggest(int value) {
        result.add(new Suggestion(start, input.length(), Integer.toString(value), null));
        return this;
    }

    public SuggestionsBuilder createOffset(int start) {
        return new SuggestionsBuilder(input, start);
    }

    /**
     * Duplicate texts are kept here, while Brigadier drops them through a set before sorting; the
     * suggestions are also not widened to one shared range.
     */
    public Suggestions build() {
        List<Suggestion> sorted = new ArrayList<>(result);
        sorted.sort(Comparator.comparing(s -> s.text().toLowerCase(Locale.ROOT)));
        return new Suggestions(List.copyOf(sorted));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
