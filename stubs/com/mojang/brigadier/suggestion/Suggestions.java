// Stand-in for Mojang's brigadier Suggestions: completions for the input from a start position on.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = list;
    }

    public int getStart() { return start; }

    /** The suggested texts (each replaces the input from {@link #getStart()} on), sorted, without duplicates. */
    public List<String> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(0, List.of()));
    }

    public static Suggestions merge(int start, Collection<Suggestions> all) {
        List<String> texts = new ArrayList<>();
        for (Suggestions s : all) {
            for (String text : s.list) if (!texts.contains(text)) texts.add(text);
        }
        texts.sort(String::compareToIgnoreCase);
        return new Suggestions(start, texts);
    }

    @Override
    public String toString() { return list.toString(); }
}
