// Stand-in for Brigadier's SuggestionsBuilder, written from Juke's calls; not the library's code.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Collects completions for the argument being typed. */
public class SuggestionsBuilder {
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder suggest(String text) {
        result.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result)));
    }
}
