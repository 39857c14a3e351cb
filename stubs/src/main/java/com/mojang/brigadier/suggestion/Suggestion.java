// Stand-in for Mojang brigadier's com.mojang.brigadier.suggestion.Suggestion (plain replacement: only what redstonecircuit calls).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/** A text that would replace {@code range} of the input. */
public class Suggestion {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() { return range; }

    public String getText() { return text; }

    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length()));
    }

    @Override
    public boolean equals(Object o) { return o instanceof Suggestion other && range.equals(other.range) && text.equals(other.text); }

    @Override
    public int hashCode() { return 31 * range.hashCode() + text.hashCode(); }

    @Override
    public String toString() { return "Suggestion{range=" + range + ", text='" + text + "'}"; }
}
