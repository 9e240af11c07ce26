// Stand-in for Mojang's Brigadier SuggestionsBuilder (not part of the mod): gathers completions of
// the word that starts at `start`; a completion equal to what is typed already is left out.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final Set<String> texts = new LinkedHashSet<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() {
        return input;
    }

    public int getStart() {
        return start;
    }

    public String getRemaining() {
        return input.substring(start);
    }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) texts.add(text);
        return this;
    }

    public Suggestions build() {
        List<Suggestion> list = new ArrayList<>();
        for (String t : texts) list.add(new Suggestion(start, t));
        list.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(list);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
